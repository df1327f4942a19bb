/*
 * Stand-in for the host broker's ReplicaQuota: the quota that replication fetches record into.
 */
package org.apache.kafka.server.quota

import org.apache.kafka.common.TopicPartition

trait ReplicaQuota {
  def record(value: Long): Unit

  def isThrottled(topicPartition: TopicPartition): Boolean

  def isQuotaExceeded: Boolean
}
