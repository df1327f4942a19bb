/*
 * Tests of the link manager rules that the cluster-link gauges rest on.
 */
package kafka.server.link

import kafka.server.KafkaConfig
import org.apache.kafka.common.Uuid
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ClusterLinkManagerTest {

  @Test
  def linksGoToTheLeastUsedThreadAndRemovalFreesIt(): Unit = {
    // Three threads and four links: each link goes to the least used thread, giving usage 2, 1, 1.
    val linkManager = new ClusterLinkManager(new KafkaConfig(backgroundThreads = 3), new ClusterLinkMetadataManager(1), false)
    val config = new ClusterLinkConfig(Map("bootstrap.servers" -> "localhost:9092").asJava)
    val links = (1 to 4).map(i => ClusterLinkData(s"link-$i", Uuid.randomUuid(), None))
    links.foreach(linkManager.addClusterLink(_, config))
    assertEquals(Seq(2, 1, 1), (0 to 2).map(linkManager.backgroundThreadUsage))
    // Removing link-2 frees thread 1 and drops its connection manager; the next link added fills
    // that thread, giving 2, 1, 1 again.
    linkManager.removeClusterLink(links(1).linkId)
    assertEquals(None, linkManager.connectionManager(links(1).linkId))
    assertEquals(Seq(2, 0, 1), (0 to 2).map(linkManager.backgroundThreadUsage))
    linkManager.addClusterLink(ClusterLinkData("link-5", Uuid.randomUuid(), None), config)
    assertEquals(Seq(2, 1, 1), (0 to 2).map(linkManager.backgroundThreadUsage))
    linkManager.shutdown()
  }

  @Test
  def tenantMinAndMaxCoverOnlyTenantsWithBytesAllocated(): Unit = {
    // t1 gets 100 + 50 = 150 and t2 gets 300, so min 150 and max 300. Releasing all 150 of t1
    // drops t1, leaving min and max at t2's 300 and a total of 450 − 150 = 300.
    val allocator = new FetchResponseAllocator(isMultiTenant = true)
    assertEquals((0L, 0L), (allocator.minAllocatedForTenant, allocator.maxAllocatedForTenant))
    allocator.allocate("t1", 100)
    allocator.allocate("t2", 300)
    allocator.allocate("t1", 50)
    assertEquals((150L, 300L), (allocator.minAllocatedForTenant, allocator.maxAllocatedForTenant))
    allocator.release("t1", 150)
    assertEquals((300L, 300L), (allocator.minAllocatedForTenant, allocator.maxAllocatedForTenant))
    assertEquals(300L, allocator.totalAllocated.get)
  }
}
