/*
 * A mirror partition on the destination cluster, with the mirror log that the link fetcher fills
 * while this broker leads it, and the provider that looks partitions up by topic partition.
 */
package kafka.server.link

import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.{NotLeaderOrFollowerException, UnknownTopicOrPartitionException}

import java.util.concurrent.ConcurrentHashMap

/**
 * The offsets of a local mirror log; isReadyForFetch is false while the log is not yet set up to
 * take mirrored records.
 */
class ClusterLinkMirrorLog {
  @volatile var logStartOffset: Long = 0L
  @volatile var logEndOffset: Long = 0L
  @volatile var highWatermark: Long = 0L
  @volatile var isReadyForFetch: Boolean = true
}

/**
 * The ISR starts as all replicas; mirrorLeaderLogIfLocal is set while this broker leads the
 * partition.
 */
class ClusterLinkPartition(val topicPartition: TopicPartition, replicas: Seq[Int], minIsr: Int) {
  @volatile var isr: Set[Int] = replicas.toSet
  @volatile var mirrorLeaderLogIfLocal: Option[ClusterLinkMirrorLog] = None

  def isUnderReplicated: Boolean = isr.size < replicas.size

  def isUnderMinIsr: Boolean = isr.size < minIsr
}

/**
 * The destination's mirror partitions that are online on this broker.
 */
class ClusterLinkPartitionProvider {
  private val partitions = new ConcurrentHashMap[TopicPartition, ClusterLinkPartition]()

  def addPartition(partition: ClusterLinkPartition): Unit = partitions.put(partition.topicPartition, partition)

  def onlinePartition(tp: TopicPartition): Option[ClusterLinkPartition] = Option(partitions.get(tp))

  def mirrorLocalLogOrException(tp: TopicPartition): ClusterLinkMirrorLog = onlinePartition(tp) match {
    case None => throw new UnknownTopicOrPartitionException(s"Mirror partition $tp is not on this broker")
    case Some(partition) => partition.mirrorLeaderLogIfLocal.getOrElse(
      throw new NotLeaderOrFollowerException(s"This broker does not lead mirror partition $tp"))
  }
}
