/*
 * The leader endpoint of a link fetcher over the async sender; it does not block between fetches
 * while all partitions are in sync.
 */
package kafka.server.link

import kafka.server.{FollowerThrottler, KafkaConfig}
import org.apache.kafka.clients.FetchSessionHandler
import org.apache.kafka.server.quota.ReplicaQuota

/**
 * Adds no state of its own: all twelve constructor arguments go, in the same order, to
 * ClusterLinkLeaderEndPoint, so the sender, request builder, fetch session handler, throttler,
 * quota and metrics behave as they do there.
 */
class ClusterLinkAsyncLeaderEndPoint(logPrefix: String,
                                     asyncSender: ClusterLinkAsyncSender,
                                     clusterLinkClient: ClusterLinkNetworkClient,
                                     fetchSessionHandler: FetchSessionHandler,
                                     requestBuilder: ClusterLinkLeaderRequestBuilder,
                                     throttler: FollowerThrottler,
                                     brokerConfig: KafkaConfig,
                                     clusterLinkConfig: ClusterLinkConfig,
                                     partitionProvider: ClusterLinkPartitionProvider,
                                     replicaManager: ClusterLinkReplicaManager,
                                     quota: ReplicaQuota,
                                     clusterLinkMetrics: ClusterLinkMetrics)
  extends ClusterLinkLeaderEndPoint(logPrefix, asyncSender, clusterLinkClient, fetchSessionHandler, requestBuilder,
    throttler, brokerConfig, clusterLinkConfig, partitionProvider, replicaManager, quota, clusterLinkMetrics) {

  /**
   * A constant rather than a setting, so no link config or runtime state can turn it off for an
   * instance of this class; this override is the one thing that sets the class apart from its
   * parent.
   */
  override def isNonBlocking: Boolean = true
}
