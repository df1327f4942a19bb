/*
 * Small working replacement for the outside host-name utilities that the cluster-link gauges call.
 */
package io.confluent.kafka.common.utils

import org.apache.kafka.common.utils.Utils

import java.util.Optional

object ConfluentUtils {

  private val CloudProviders = Seq("aws", "gcp", "azure")

  /**
   * The cloud provider among the host's DNS labels, such as aws for pkc-1.us-west-2.aws.example.com;
   * null when there is none.
   */
  def extractCloudProviderFromPkcHost(host: String): String =
    host.split('.').find(CloudProviders.contains).orNull

  /**
   * The first bootstrap host whose first label starts with "lkc-" and that has no "private" label.
   */
  def getLkcHostWithPublicListener(bootstrapServers: String): Optional[String] =
    bootstrapServers.split(",").map(s => Utils.getHost(s.trim)).find { host =>
      Option(host).map(_.split('.')).exists(labels => labels.head.startsWith("lkc-") && !labels.contains("private"))
    }.fold(Optional.empty[String])(Optional.of(_))
}
