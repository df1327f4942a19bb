/*
 * The broker's cluster-link manager: the links on this broker with their connection managers, the
 * background threads that run link tasks and local admin requests, and the fetch response
 * allocator of each fetcher pool. The broker-wide cluster-link gauges read their values from here.
 */
package kafka.server.link

import kafka.server.{FetcherPool, KafkaConfig}
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.utils.{KafkaThread, Time}

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue, Executors}
import scala.jdk.CollectionConverters._

/**
 * brokerConfig.backgroundThreads sets how many background threads there are; each link is assigned
 * to one of them when it is added.
 */
class ClusterLinkManager(val brokerConfig: KafkaConfig,
                         val metadataManager: ClusterLinkMetadataManager,
                         isMultiTenant: Boolean) {

  private val connectionManagers = new ConcurrentHashMap[Uuid, ClusterLinkConnectionManager]()
  private val backgroundThreads = Array.tabulate(brokerConfig.backgroundThreads)(new BackgroundThread(_))
  private val fetchResponseAllocators = FetcherPool.values.map(_ -> new FetchResponseAllocator(isMultiTenant)).toMap

  /**
   * Records the link in the metadata, creates its connection manager and assigns it to the
   * background thread with the fewest links, the lowest index on a tie.
   */
  def addClusterLink(linkData: ClusterLinkData, config: ClusterLinkConfig): Unit = synchronized {
    metadataManager.addClusterLink(linkData)
    connectionManagers.put(linkData.linkId, new ClusterLinkConnectionManager(config))
    backgroundThreads.minByOption(_.links.size).foreach(_.links.put(linkData.linkId, linkData))
  }

  def removeClusterLink(linkId: Uuid): Unit = synchronized {
    metadataManager.removeClusterLink(linkId)
    connectionManagers.remove(linkId)
    backgroundThreads.foreach(_.links.remove(linkId))
  }

  def connectionManager(linkId: Uuid): Option[ClusterLinkConnectionManager] = Option(connectionManagers.get(linkId))

  /**
   * Runs the task on the link's background thread, after the tasks queued there before it.
   */
  def runLinkTask(linkId: Uuid)(task: => Unit): Unit = threadOf(linkId).submit(isAdmin = false)(task)

  def queueLocalAdminRequest(linkId: Uuid)(request: => Unit): Unit = threadOf(linkId).submit(isAdmin = true)(request)

  def backgroundThreadUsage(i: Int): Int = backgroundThreads(i).links.size

  def backgroundThreadTenants(i: Int): Int = backgroundThreads(i).links.values.asScala.flatMap(_.tenantPrefix).toSet.size

  def backgroundThreadLinkCoordinators(i: Int): Int =
    backgroundThreads(i).links.keySet.asScala.count(metadataManager.isLinkCoordinator)

  def backgroundThreadMaxTaskWaitMs(i: Int): Long = backgroundThreads(i).maxTaskWaitMs

  def localAdminQueueSize(i: Int): Int = backgroundThreads(i).queuedAdminRequests.get

  def fetchResponseAllocator(pool: FetcherPool): FetchResponseAllocator = fetchResponseAllocators(pool)

  def shutdown(): Unit = backgroundThreads.foreach(_.executor.shutdownNow())

  private def threadOf(linkId: Uuid): BackgroundThread = backgroundThreads.find(_.links.containsKey(linkId))
    .getOrElse(throw new IllegalArgumentException(s"Cluster link $linkId is not on this broker"))

  /**
   * One single-thread executor; the start times of the tasks queued on it are kept in order, so the
   * oldest is the one that has waited longest.
   */
  private class BackgroundThread(index: Int) {
    val links = new ConcurrentHashMap[Uuid, ClusterLinkData]()
    val executor = Executors.newSingleThreadExecutor(runnable => KafkaThread.daemon(s"cluster-link-background-$index", runnable))
    val queuedAdminRequests = new AtomicInteger()
    private val queuedSinceMs = new ConcurrentLinkedQueue[java.lang.Long]()

    def submit(isAdmin: Boolean)(task: => Unit): Unit = synchronized {
      if (isAdmin) queuedAdminRequests.incrementAndGet()
      queuedSinceMs.add(Time.SYSTEM.milliseconds)
      executor.execute { () =>
        queuedSinceMs.poll()
        if (isAdmin) queuedAdminRequests.decrementAndGet()
        task
      }
    }

    def maxTaskWaitMs: Long = Option(queuedSinceMs.peek()).map(Time.SYSTEM.milliseconds - _).getOrElse(0L)
  }
}
