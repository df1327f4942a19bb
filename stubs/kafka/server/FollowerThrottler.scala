/*
 * Stand-in for the host broker's follower throttler: whether a partition is left out of a fetch.
 */
package kafka.server

import org.apache.kafka.common.TopicPartition
import org.apache.kafka.server.quota.ReplicaQuota

trait FollowerThrottler {
  def shouldThrottle(quota: ReplicaQuota, topicPartition: TopicPartition): Boolean
}
