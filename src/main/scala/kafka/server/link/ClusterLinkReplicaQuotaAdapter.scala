/*
 * A tenant link quota as a ReplicaQuota: fetched bytes are recorded into a kafka-clients sensor
 * whose MetricConfig carries the quota bound, and the quota is exceeded while that bound is.
 */
package kafka.server.link

import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.metrics.{QuotaViolationException, Sensor}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.quota.ReplicaQuota

class ClusterLinkReplicaQuotaAdapter(sensor: Sensor, time: Time) extends ReplicaQuota {

  override def record(value: Long): Unit = sensor.record(value.toDouble, time.milliseconds, false)

  /**
   * The tenant quota covers every partition of the link.
   */
  override def isThrottled(topicPartition: TopicPartition): Boolean = true

  override def isQuotaExceeded: Boolean =
    try { sensor.checkQuotas(time.milliseconds); false } catch { case _: QuotaViolationException => true }

  /**
   * A high-priority link never backs off; any other backs off while the quota is exceeded.
   */
  def maybeBackoffAndGetThrottled(isQuotaExceeded: Boolean, highPriority: Boolean): Boolean =
    isQuotaExceeded && !highPriority
}
