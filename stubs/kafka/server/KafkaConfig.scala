/*
 * Stand-in for the host broker's KafkaConfig: only the settings that the cluster-link module reads,
 * given as constructor values with defaults.
 */
package kafka.server

import org.apache.kafka.common.Endpoint

class KafkaConfig(val backgroundThreads: Int = 10,
                  val dataPlaneListeners: Seq[Endpoint] = Seq.empty,
                  val clusterLinkK2Enable: Boolean = false,
                  val clusterLinkPublicPkcPortSkipTranslationCloudProviders: Seq[String] = Seq.empty,
                  val clusterLinkPublicPkcIntranetTranslationEnabledCloudProviders: Seq[String] = Seq.empty,
                  val clusterLinkPublicLkcTranslateToIntranetBootstrapEnable: Boolean = false,
                  val clusterLinkTenantLinkQuotaEnable: Boolean = false,
                  val replicaFetchMaxBytes: Int = 1048576,
                  val replicaFetchWaitMaxMs: Int = 500,
                  val replicaFetchMinBytes: Int = 1)
