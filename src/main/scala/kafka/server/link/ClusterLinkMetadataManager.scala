/*
 * Link metadata lives in the partitions of a metadata topic: each link belongs to one partition,
 * chosen by a stable hash of its id, and this broker coordinates the links of the partitions it
 * owns.
 */
package kafka.server.link

import org.apache.kafka.common.Uuid
import org.apache.kafka.common.utils.Utils

import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._

class ClusterLinkMetadataManager(metadataTopicPartitions: Int) {

  private val links = new ConcurrentHashMap[Uuid, ClusterLinkData]()
  @volatile private var ownedPartitions = Set.empty[Int]

  def addClusterLink(linkData: ClusterLinkData): Unit = links.put(linkData.linkId, linkData)

  def removeClusterLink(linkId: Uuid): Unit = links.remove(linkId)

  /**
   * Replaces the metadata topic partitions this broker owns, as when partition leadership moves.
   */
  def setOwnedPartitions(partitions: Set[Int]): Unit = ownedPartitions = partitions

  def metadataTopicPartition(linkId: Uuid): Int = Utils.toPositive(linkId.hashCode) % metadataTopicPartitions

  def isLinkCoordinator(linkId: Uuid): Boolean = ownedPartitions.contains(metadataTopicPartition(linkId))

  def getClusterLinksWithOwnedLinkCoordinator(): Seq[ClusterLinkData] =
    links.values.asScala.filter(link => isLinkCoordinator(link.linkId)).toSeq

  def metadataTopicOwnedPartitionCount(): Int = ownedPartitions.size

  /**
   * The most links that any owned partition holds, 0 when this broker owns none.
   */
  def maxLinkCountPerMetadataTopicPartition: Int = {
    val owned = ownedPartitions
    links.keySet.asScala.toSeq.map(metadataTopicPartition).filter(owned.contains)
      .groupBy(identity).values.map(_.size).maxOption.getOrElse(0)
  }
}
