/*
 * A cluster link's kafka-clients NetworkClient to the source cluster. Its selector's metrics carry
 * the link's name as a tag, so that removeMetrics can drop them from the broker's registry.
 */
package kafka.server.link

import org.apache.kafka.clients.{ApiVersions, ManualMetadataUpdater, MetadataRecoveryStrategy, NetworkClient}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.network.{NetworkReceive, PlaintextChannelBuilder, Selector}
import org.apache.kafka.common.utils.{LogContext, Time}

import java.util.Collections
import scala.jdk.CollectionConverters._

class ClusterLinkNetworkClient(linkName: String, clusterLinkConfig: ClusterLinkConfig, metrics: Metrics, time: Time) {

  val requestTimeoutMs: Int = clusterLinkConfig.requestTimeoutMs

  /**
   * Connects in plaintext; the source broker's API versions are learnt on each new connection.
   */
  val networkClient: NetworkClient = {
    val logContext = new LogContext(s"[ClusterLinkNetworkClient link=$linkName] ")
    val channelBuilder = new PlaintextChannelBuilder(null)
    channelBuilder.configure(Collections.emptyMap())
    val selector = new Selector(NetworkReceive.UNLIMITED, 540000L, metrics, time, "cluster-link",
      Collections.singletonMap(ClusterLinkNetworkClient.LinkNameTag, linkName), false, channelBuilder, logContext)
    new NetworkClient(selector, new ManualMetadataUpdater(), s"cluster-link-$linkName", 1, 50L, 1000L, -1, -1,
      requestTimeoutMs, 10000L, 30000L, time, true, new ApiVersions, logContext, MetadataRecoveryStrategy.NONE)
  }

  /**
   * Removes every metric tagged with this link from the registry.
   */
  def removeMetrics(): Unit = metrics.metrics.keySet.asScala.toList
    .filter(_.tags.get(ClusterLinkNetworkClient.LinkNameTag) == linkName)
    .foreach(metrics.removeMetric)
}

object ClusterLinkNetworkClient {
  val LinkNameTag = "link-name"
}
