/*
 * Tests of the cluster-link leader endpoint against the running source cluster (SOURCE_BOOTSTRAP,
 * default 127.0.0.1:19092), built by its factories as a link fetcher would.
 */
package kafka.server.link

import kafka.server.{KafkaConfig, PartitionFetchState, ReplicaManager}
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.metrics.stats.CumulativeSum
import org.apache.kafka.common.metrics.{MetricConfig, Metrics, Quota}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.FetchResponse
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.{LogContext, Time, Utils}
import org.apache.kafka.common.{MetricName, TopicPartition, Uuid}
import org.apache.kafka.server.network.BrokerEndPoint
import org.apache.kafka.server.quota.ReplicaQuota
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * PER_CLASS lets the BeforeAll and AfterAll methods be instance methods and share one topic,
 * registry and endpoint list across all tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClusterLinkLeaderEndPointTest {

  /**
   * Each run creates a fresh topic, so records from earlier runs cannot change the offsets
   * expected below.
   */
  private val bootstrap = sys.env.getOrElse("SOURCE_BOOTSTRAP", "127.0.0.1:19092")
  private val topic = s"source-${Uuid.randomUuid()}"
  private val tp0 = new TopicPartition(topic, 0)
  private val tp1 = new TopicPartition(topic, 1)
  private val time = Time.SYSTEM
  private val metrics = new Metrics()
  /**
   * Started once in setup, so endpoints can record to broker sensors such as the lag-throttle
   * total.
   */
  private val brokerMetrics = new ClusterLinkBrokerMetrics(metrics,
    new ClusterLinkManager(new KafkaConfig(backgroundThreads = 0), new ClusterLinkMetadataManager(1), false), false)
  /**
   * Enables tenant link quotas; the backoff tests contrast it with the default config.
   */
  private val tenantQuotas = new KafkaConfig(backgroundThreads = 0, clusterLinkTenantLinkQuotaEnable = true)
  /**
   * Every endpoint built is kept here and closed after all tests.
   */
  private val endpoints = mutable.Buffer[ClusterLinkLeaderEndPoint]()

  @BeforeAll
  def createAndFillSourceTopic(): Unit = {
    brokerMetrics.startup()
    val config = Map[String, AnyRef]("bootstrap.servers" -> bootstrap).asJava
    val admin = Admin.create(config)
    // Creates two partitions with replication factor 1; only partition 0 receives records.
    try admin.createTopics(List(new NewTopic(topic, 2, 1.toShort)).asJava).all.get finally admin.close()
    val producer = new KafkaProducer[String, String](config, new StringSerializer, new StringSerializer)
    // Three records go to partition 0, each send waited on, so tp0 ends at offset 3 and tp1 stays
    // at 0.
    try (0 until 3).foreach(i => producer.send(new ProducerRecord(topic, 0, null, s"record-$i")).get) finally producer.close()
  }

  @AfterAll
  def closeEndpoints(): Unit = endpoints.foreach(_.close())

  private def endpoint(linkProps: Map[String, String] = Map.empty,
                       brokerConfig: KafkaConfig = new KafkaConfig(backgroundThreads = 0),
                       quota: ReplicaQuota = tenantLinkQuota(exceeded = false),
                       listener: ClusterLinkFetchThrottleListener = _ => (),
                       linkName: String = s"link-${Uuid.randomUuid()}",
                       sourcePort: Int = Utils.getPort(bootstrap),
                       async: Boolean = false): (ClusterLinkLeaderEndPoint, ClusterLinkPartitionProvider) = {
    // Adding the key last makes the source bootstrap replace any bootstrap given in linkProps.
    val linkConfig = new ClusterLinkConfig((linkProps + ("bootstrap.servers" -> bootstrap)).asJava)
    val client = new ClusterLinkNetworkClient(linkName, linkConfig, metrics, time)
    // The sender targets broker id -1 at the bootstrap host on sourcePort; one test passes port 1
    // so that sends fail.
    val sender = new ClusterLinkAsyncSender(client, new BrokerEndPoint(-1, Utils.getHost(bootstrap), sourcePort), time)
    val partitions = new ClusterLinkPartitionProvider
    val replicaManager = new ClusterLinkReplicaManager(new ReplicaManager)
    val logContext = new LogContext(s"[$linkName] ")
    // Both factories get the same arguments, so the blocking and async endpoints can be compared.
    val endpoint =
      if (async) ClusterLinkLeaderEndPoint.createAsyncLeaderEndpoint(logContext, time, sender, client, brokerConfig,
        linkConfig, listener, partitions, replicaManager, quota, brokerMetrics)
      else ClusterLinkLeaderEndPoint(logContext, time, sender, client, brokerConfig, linkConfig, listener, partitions,
        replicaManager, quota, brokerMetrics)
    endpoints += endpoint
    (endpoint, partitions)
  }

  /**
   * A tenant link quota of 1 byte, exceeded once 100 bytes are recorded.
   */
  private def tenantLinkQuota(exceeded: Boolean): ClusterLinkReplicaQuotaAdapter = {
    // Each sensor gets a random name, so quotas built in different tests never share recorded
    // values.
    val sensor = metrics.sensor(s"tenant-link-quota-${Uuid.randomUuid()}", new MetricConfig().quota(Quota.upperBound(1)))
    sensor.add(metrics.metricName(sensor.name, "test"), new CumulativeSum())
    val quota = new ClusterLinkReplicaQuotaAdapter(sensor, time)
    if (exceeded) quota.record(100)
    quota
  }

  /**
   * A mirror partition led here with replicas 1, 2, 3 and min ISR 2, whose log is `lag` past a high
   * watermark of 350.
   */
  private def mirror(tp: TopicPartition, isr: Int = 3, lag: Long = 0, ready: Boolean = true): ClusterLinkPartition = {
    val log = new ClusterLinkMirrorLog
    log.logStartOffset = 1
    log.highWatermark = 350
    log.logEndOffset = 350 + lag
    log.isReadyForFetch = ready
    val partition = new ClusterLinkPartition(tp, Seq(1, 2, 3), 2)
    // take keeps the first isr ids: isr = 2 is under-replicated but at min ISR 2, and isr = 1 is
    // below it.
    partition.isr = Set(1, 2, 3).take(isr)
    partition.mirrorLeaderLogIfLocal = Some(log)
    partition
  }

  /**
   * The shared fetch start state, from offset 0, used by every fetch built here.
   */
  private val fromStart = PartitionFetchState(0L, -1)

  @Test
  def bothFactoriesGiveAWorkingEndpointOverTheSender(): Unit = {
    val (blocking, _) = endpoint()
    val (async, _) = endpoint(async = true)
    assertFalse(blocking.isNonBlocking)
    assertTrue(async.isInstanceOf[ClusterLinkAsyncLeaderEndPoint])
    assertTrue(async.isNonBlocking)
    // Both endpoints must read tp0's latest offset 3 over a real sender.
    Seq(blocking, async).foreach(e => assertEquals(3L, e.fetchLatestOffsets(Set(tp0))(tp0).offset))
  }

  @Test
  def topicMetadataComesFromTheSourceWithItsError(): Unit = {
    val (endpoint, _) = this.endpoint()
    val metadata = endpoint.fetchTopicMetadata(topic)
    assertEquals(Errors.NONE.code, metadata.errorCode)
    assertEquals(Set(0, 1), metadata.partitions.asScala.map(_.partitionIndex).toSet)
    // A missing topic comes back as the source's UNKNOWN_TOPIC_OR_PARTITION code rather than as an
    // exception.
    assertEquals(Errors.UNKNOWN_TOPIC_OR_PARTITION.code, endpoint.fetchTopicMetadata(s"missing-${Uuid.randomUuid()}").errorCode)
  }

  @Test
  def latestOffsetsAreTheSourceLogEndsAndAFailedSendGivesEachPartitionAnError(): Unit = {
    val offsets = endpoint()._1.fetchLatestOffsets(Set(tp0, tp1))
    // The latest offsets are the source log ends: three records in tp0 and none in tp1.
    assertEquals(Map(tp0 -> 3L, tp1 -> 0L), offsets.map { case (tp, p) => tp -> p.offset }.toMap)
    assertTrue(offsets.values.forall(_.errorCode == Errors.NONE.code))
    // Sends to port 1 fail, yet the result still holds an entry for each requested partition, each
    // with an error code.
    val failed = endpoint(sourcePort = 1)._1.fetchLatestOffsets(Set(tp0, tp1))
    assertEquals(Set(tp0, tp1), failed.keySet)
    failed.values.foreach(p => assertNotEquals(Errors.NONE.code, p.errorCode))
  }

  @Test
  def fetchReturnsTheProducedRecordsWithTheEndpointsSizes(): Unit = {
    val (endpoint, partitions) = this.endpoint()
    partitions.addPartition(mirror(tp0))
    // setFetchSize sets each partition's maxBytes and updateFetchResponseSize the whole request's
    // maxBytes, as the asserts below check.
    endpoint.setFetchSize(4096)
    endpoint.updateFetchResponseSize(65536)
    // Building a fetch stamps the last fetch time, which is 0 before that.
    assertEquals(0L, endpoint.lastFetchTimeMs())
    val request = endpoint.buildFetch(Map(tp0 -> fromStart)).get
    assertTrue(endpoint.lastFetchTimeMs() > 0)
    assertEquals(4096, request.fetchData.get(tp0).maxBytes)
    // The request carries the mirror log's start offset 1.
    assertEquals(1L, request.fetchData.get(tp0).logStartOffset)
    assertEquals(65536, request.build(request.latestAllowedVersion).maxBytes)
    // Fetching from offset 0 must return exactly the three records produced in setup.
    val records = FetchResponse.recordsOrFail(endpoint.fetch(request)(tp0)).records.asScala.map(r => Utils.utf8(r.value))
    assertEquals(Seq("record-0", "record-1", "record-2"), records.toSeq)
  }

  @Test
  def readinessAppliesItsThreeGatesInOrder(): Unit = {
    // Counts fetches held back for destination lag. It is read as a delta because other tests
    // record to the same registry.
    val lagThrottles = new MetricName("destination-lag-link-fetcher-throttle-total", ClusterLinkMetrics.metricsGroup, "",
      java.util.Collections.emptyMap())
    def throttles: Double = metrics.metric(lagThrottles).metricValue.asInstanceOf[Double]
    def tp(name: String) = new TopicPartition(name, 0)
    // At 100, not-ready fails outright, lag 150 is held back and counted once, lag 50 passes, ISR
    // 2 of 3 passes, and ISR 1 fails. At -2, lag 150 passes, under-replicated fails as well, and
    // no lag throttle is counted.
    for ((flowControl, expected) <- Seq(
      "100" -> Map("not-ready" -> false, "lagging" -> false, "in-sync" -> true, "under-replicated" -> true,
        "under-min-isr" -> false, "offline" -> false),
      "-2" -> Map("lagging" -> true, "under-replicated" -> false, "under-min-isr" -> false))) {
      val (endpoint, partitions) = this.endpoint(Map(ClusterLinkConfig.LinkFetcherFlowControlProp -> flowControl))
      Seq(mirror(tp("not-ready"), lag = 150, ready = false), mirror(tp("lagging"), lag = 150), mirror(tp("in-sync"), lag = 50),
        mirror(tp("under-replicated"), isr = 2), mirror(tp("under-min-isr"), isr = 1)).foreach(partitions.addPartition)
      // The throttle count is taken before this config's checks, so only its own increments are
      // compared.
      val before = throttles
      expected.foreach { case (name, ready) => assertEquals(ready, endpoint.isReadyForFetch(tp(name)), s"$name at $flowControl") }
      assertEquals(if (flowControl == "100") 1.0 else 0.0, throttles - before, s"lag throttles at $flowControl")
    }
  }

  @Test
  def backoffOnlyForAnExceededTenantLinkQuotaOfALowPriorityLink(): Unit = {
    // A quota that always reports exceeded but is not a tenant link quota adapter.
    val plainQuota = new ReplicaQuota {
      override def record(value: Long): Unit = ()
      override def isThrottled(topicPartition: TopicPartition): Boolean = true
      override def isQuotaExceeded: Boolean = true
    }
    // Neither an exceeded tenant quota with tenant quotas off, nor tenant quotas on with a plain
    // quota, makes the endpoint back off.
    assertFalse(endpoint(quota = tenantLinkQuota(exceeded = true))._1.shouldBackoff(true))
    assertFalse(endpoint(brokerConfig = tenantQuotas, quota = plainQuota)._1.shouldBackoff(true))
    // Backoff shows as buildFetch returning None. It needs both an exceeded quota and a
    // low-priority link; a high-priority link or an unexceeded quota still builds a fetch.
    for ((exceeded, highPriority, backsOff) <- Seq((true, false, true), (false, false, false), (true, true, false))) {
      val (endpoint, partitions) = this.endpoint(Map(ClusterLinkConfig.TenantLinkQuotaHighPriorityProp -> highPriority.toString),
        tenantQuotas, tenantLinkQuota(exceeded))
      partitions.addPartition(mirror(tp0))
      assertEquals(backsOff, endpoint.buildFetch(Map(tp0 -> fromStart)).isEmpty, s"exceeded $exceeded, high priority $highPriority")
    }
  }

  @Test
  def theThrottleListenerIsToldOfEachPartitionKeptOutOfAFetch(): Unit = {
    val throttled = mutable.Buffer[TopicPartition]()
    // A high-priority link with an exceeded quota still gets a request. tp0 is left out of it and
    // reported; tp1 has no mirror partition, so it is left out but not reported.
    val (endpoint, partitions) = this.endpoint(Map(ClusterLinkConfig.TenantLinkQuotaHighPriorityProp -> "true"),
      tenantQuotas, tenantLinkQuota(exceeded = true), throttled += _)
    partitions.addPartition(mirror(tp0))
    val request = endpoint.buildFetch(Map(tp0 -> fromStart, tp1 -> fromStart)).get
    assertTrue(request.fetchData.isEmpty)
    assertEquals(Seq(tp0), throttled.toSeq)
  }

  @Test
  def closeClosesTheSenderAndRemovesTheLinkClientMetrics(): Unit = {
    val (endpoint, _) = this.endpoint(linkName = "closing-link")
    // This link's network-client metrics, found by the link name tag.
    def linkMetrics = metrics.metrics.keySet.asScala.filter(_.tags.get(ClusterLinkNetworkClient.LinkNameTag) == "closing-link")
    assertEquals(Errors.NONE.code, endpoint.fetchLatestOffsets(Set(tp0))(tp0).errorCode)
    assertFalse(linkMetrics.isEmpty)
    // Closing removes those metrics and leaves the sender unusable, so a later offset lookup
    // returns an error code instead of an offset.
    endpoint.close()
    assertTrue(linkMetrics.isEmpty)
    assertNotEquals(Errors.NONE.code, endpoint.fetchLatestOffsets(Set(tp0))(tp0).errorCode)
  }

  @Test
  def tierMaterializationIsUnsupported(): Unit =
    // Looking up a tier materialization target must throw UnsupportedOperationException.
    assertThrows(classOf[UnsupportedOperationException], () => endpoint()._1.fetchTierMaterializationTarget(tp0, 0))
}
