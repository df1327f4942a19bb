/*
 * Keeps a partition out of a link fetch while the link's quota throttles it, and tells the
 * throttle listeners each time it does.
 */
package kafka.server.link

import kafka.server.FollowerThrottler
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.server.quota.ReplicaQuota

import java.util.concurrent.CopyOnWriteArrayList
import scala.jdk.CollectionConverters._

/**
 * Told of each partition that the throttler leaves out of a fetch.
 */
trait ClusterLinkFetchThrottleListener {
  def onFetchThrottled(topicPartition: TopicPartition): Unit
}

class ClusterLinkFollowerFetchThrottler(replicaManager: ClusterLinkReplicaManager) extends FollowerThrottler {
  private val listeners = new CopyOnWriteArrayList[ClusterLinkFetchThrottleListener]()

  def addThrottleListeners(throttleListeners: ClusterLinkFetchThrottleListener*): Unit = listeners.addAll(throttleListeners.asJava)

  override def shouldThrottle(quota: ReplicaQuota, topicPartition: TopicPartition): Boolean = {
    val throttled = quota.isThrottled(topicPartition) && quota.isQuotaExceeded
    if (throttled) listeners.forEach(_.onFetchThrottled(topicPartition))
    throttled
  }
}
