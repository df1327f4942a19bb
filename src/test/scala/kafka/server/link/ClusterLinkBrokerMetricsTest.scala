/*
 * Tests of the broker-wide cluster-link metrics as the broker builds them: a real Metrics registry
 * and a real ClusterLinkManager, with values read back from the registry by metric name and tags.
 */
package kafka.server.link

import kafka.server.{FetcherPool, KafkaConfig}
import org.apache.kafka.common.metrics.{Metrics, Sensor}
import org.apache.kafka.common.security.auth.SecurityProtocol
import org.apache.kafka.common.{Endpoint, MetricName, Uuid}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.concurrent.CountDownLatch
import scala.jdk.CollectionConverters._

/**
 * Each test instance gets its own Metrics registry under JUnit's default per-method lifecycle.
 * Within one test, every ClusterLinkBrokerMetrics built shares that registry, so a test shuts one
 * set down before it checks that another set did not register a metric.
 */
class ClusterLinkBrokerMetricsTest {

  private val metrics = new Metrics()

  /**
   * Looks up a metric by name, the cluster-link group and the exact tag set. Kafka's MetricName
   * equality ignores the empty description, so only those three must match. A missing metric fails
   * the test instead of yielding a default. The cast to Double suits only numeric stats and
   * gauges.
   */
  private def value(name: String, tags: (String, String)*): Double = Option(metrics.metric(
    new MetricName(name, ClusterLinkMetrics.metricsGroup, "", tags.toMap.asJava))).map(_.metricValue.asInstanceOf[Double])
    .getOrElse(fail(s"no metric $name $tags"))

  /**
   * Uses the same lookup as value but returns false instead of failing, so it can check that a
   * metric was never registered or has been removed.
   */
  private def exists(name: String, tags: (String, String)*): Boolean =
    metrics.metric(new MetricName(name, ClusterLinkMetrics.metricsGroup, "", tags.toMap.asJava)) != null

  /**
   * Builds a fresh link manager and its broker metrics over the shared registry. The same
   * isMultiTenant value goes to both, so the manager and its metrics agree on it.
   */
  private def brokerMetrics(brokerConfig: KafkaConfig, metadataManager: ClusterLinkMetadataManager = new ClusterLinkMetadataManager(1),
                            isMultiTenant: Boolean = false): (ClusterLinkManager, ClusterLinkBrokerMetrics) = {
    val linkManager = new ClusterLinkManager(brokerConfig, metadataManager, isMultiTenant)
    (linkManager, new ClusterLinkBrokerMetrics(metrics, linkManager, isMultiTenant))
  }

  /**
   * Reads every field of type Sensor declared on ClusterLinkBrokerMetrics, so a sensor field added
   * later is checked without editing the tests. setAccessible lets non-public fields be read.
   * Sensors held in maps are not of type Sensor, so callers add them separately.
   */
  private def sensorVars(brokerMetrics: ClusterLinkBrokerMetrics): Seq[Sensor] =
    classOf[ClusterLinkBrokerMetrics].getDeclaredFields.toSeq.filter(_.getType == classOf[Sensor]).map { field =>
      field.setAccessible(true)
      field.get(brokerMetrics).asInstanceOf[Sensor]
    }

  @Test
  def startupRegistersEverySensorAndRecordedValuesShow(): Unit = {
    // K2 is enabled so that the K2-only sensors are created and checked along with the rest.
    val (_, k2Metrics) = brokerMetrics(new KafkaConfig(backgroundThreads = 0, clusterLinkK2Enable = true))
    k2Metrics.startup()
    val sensors = sensorVars(k2Metrics) ++ k2Metrics.metadataRequestSensors.values ++ k2Metrics.rbacAuthorizationSensors.values
    // A null here would mean startup left a sensor field unset under this config.
    assertFalse(sensors.contains(null))
    // Distinct names show that sensors recording metrics of the same name, such as the two
    // fetch-time states, got separate sensor names. The registry hands back one sensor for one
    // name, so a shared name would merge them.
    assertEquals(sensors.size, sensors.map(_.name).distinct.size, "sensors sharing a metric name must stay apart")
    // getSensor returning the same object shows that each sensor is the one the registry holds.
    sensors.foreach(sensor => assertSame(sensor, metrics.getSensor(sensor.name)))

    // The total sums the recorded values, 2 + 3 = 5. The rate only has to be positive, since its
    // value depends on the elapsed window.
    k2Metrics.aclsAddedSensor.record(2)
    k2Metrics.aclsAddedSensor.record(3)
    assertEquals(5.0, value("acls-added-total"))
    assertTrue(value("acls-added-rate") > 0)
    // This metric counts records, not their values: two records of 7 give 2.
    k2Metrics.prefixedAutoMirrorTopicFilteredSensor.record(7)
    k2Metrics.prefixedAutoMirrorTopicFilteredSensor.record(7)
    assertEquals(2.0, value("prefixed-auto-mirror-topic-filtered-count"))
    // The records 10 and 30 go to the fetch state only, giving max 30 and avg (10 + 30) / 2 = 20.
    // The wait state shares the metric names under another tag and, with no samples, reads NaN.
    k2Metrics.linkFetcherFetchTimeSensor.record(10)
    k2Metrics.linkFetcherFetchTimeSensor.record(30)
    assertEquals(30.0, value("link-fetcher-fetch-time-max", "state" -> "fetch"))
    assertEquals(20.0, value("link-fetcher-fetch-time-avg", "state" -> "fetch"))
    assertTrue(value("link-fetcher-fetch-time-max", "state" -> "wait").isNaN)
    (1 to 100).foreach(_ => k2Metrics.k2MirrorAppendTimeSensor.record(1000))
    // After a hundred samples of 1000, the median is checked to within 20, because percentiles
    // come from histogram buckets rather than exact values.
    assertEquals(1000.0, value("k2-mirror-append-time-ms-p50"), 20.0)
    // Only the mode=outbound total moves; the inbound total with the same name stays at 0.
    k2Metrics.outboundReverseConnectionCreatedSensor.record()
    assertEquals(1.0, value("reverse-connection-created-total", "mode" -> "outbound"))
    assertEquals(0.0, value("reverse-connection-created-total", "mode" -> "inbound"))
    // There must be one sensor per reason, keyed by every reason and nothing else.
    assertEquals(MetadataRequestReason.allReasons.toSet, k2Metrics.metadataRequestSensors.keySet)
    k2Metrics.metadataRequestSensors(MetadataRequestReason.FetchError).record()
    // Only FetchError was recorded, so its tagged total reads 1 and every other reason reads 0,
    // which shows the reason tag keeps them apart.
    MetadataRequestReason.allReasons.foreach { reason =>
      assertEquals(if (reason == MetadataRequestReason.FetchError) 1.0 else 0.0, value("fetcher-manager-metadata-request-total",
        "reason" -> MetadataRequestReason.toReasonString(reason)))
    }

    // This config has no K2 enable. The K2 set is shut down before the plain set starts, so its K2
    // metric has left the shared registry before absence is checked.
    val (_, plainMetrics) = brokerMetrics(new KafkaConfig(backgroundThreads = 0))
    k2Metrics.shutdown()
    plainMetrics.startup()
    // Without K2 enable, the K2 sensor field stays null and its metric is not registered, while
    // the non-K2 acls metric still is.
    assertNull(plainMetrics.k2MirrorAppendSensor)
    assertFalse(exists("k2-mirror-append-total"))
    assertTrue(exists("acls-added-total"))
  }

  @Test
  def authzDecisionsLandInTheirOwnSensorOnlyForKnownCombinations(): Unit = {
    val (_, brokerMetrics) = this.brokerMetrics(new KafkaConfig(backgroundThreads = 0))
    // This decision is recorded before startup, so it must not fail and must leave no metric
    // behind.
    brokerMetrics.recordAuthzDecision("CreateClusterLinks", "cluster", authorized = true)
    assertFalse(exists("rbac-authorization-total", "request" -> "CreateClusterLinks", "permission" -> "cluster",
      "result" -> "allowed"))

    brokerMetrics.startup()
    // Reads one rbac-authorization total by its three tags; value fails if that combination was
    // never registered.
    def total(request: String, permission: String, result: String): Double =
      value("rbac-authorization-total", "request" -> request, "permission" -> permission, "result" -> result)
    // Two denials are recorded. The cluster_link one is among the combinations checked below. The
    // topic permission is outside them, so it must not move any checked total.
    brokerMetrics.recordAuthzDecision("DeleteClusterLinks", "cluster_link", authorized = false)
    brokerMetrics.recordAuthzDecision("DeleteClusterLinks", "topic", authorized = false)
    // The loop walks 3 requests × 2 permissions × 2 results = 12 combinations. Each must be
    // registered after startup, and only DeleteClusterLinks / cluster_link / denied reads 1.
    for (request <- Seq("CreateClusterLinks", "DeleteClusterLinks", "AlterMirrors");
         permission <- Seq("cluster", "cluster_link"); result <- Seq("allowed", "denied")) {
      val expected = if ((request, permission, result) == ("DeleteClusterLinks", "cluster_link", "denied")) 1.0 else 0.0
      assertEquals(expected, total(request, permission, result), s"$request $permission $result")
    }
  }

  @Test
  def reverseConnectionsCountPerDataPlaneListener(): Unit = {
    // Two PLAINTEXT data-plane listeners on the same host and port; only their names matter to the
    // count.
    val listeners = Seq("INTERNAL", "EXTERNAL").map(new Endpoint(_, SecurityProtocol.PLAINTEXT, "localhost", 9092))
    val (_, brokerMetrics) = this.brokerMetrics(new KafkaConfig(backgroundThreads = 0, dataPlaneListeners = listeners))
    brokerMetrics.startup()
    // EXTERNAL goes up twice and down once, ending at 1. INTERNAL is never touched and reads 0.
    brokerMetrics.incrementListenerReverseConnectionCount("EXTERNAL")
    brokerMetrics.incrementListenerReverseConnectionCount("EXTERNAL")
    brokerMetrics.decrementListenerReverseConnectionCount("EXTERNAL")
    // A listener the config does not name gets no gauge, and incrementing it neither fails nor
    // creates one.
    brokerMetrics.incrementListenerReverseConnectionCount("UNKNOWN")
    assertEquals(1.0, value("listener-reverse-connection-count", "listener" -> "EXTERNAL"))
    assertEquals(0.0, value("listener-reverse-connection-count", "listener" -> "INTERNAL"))
    assertFalse(exists("listener-reverse-connection-count", "listener" -> "UNKNOWN"))
  }

  /**
   * The three candidate counts over the same owned links, for a broker config.
   */
  private def migrationCandidateCounts(brokerConfig: KafkaConfig): Seq[Double] = {
    val (linkManager, brokerMetrics) = this.brokerMetrics(brokerConfig, isMultiTenant = true)
    // Partition 0 is owned, so the links added below are counted among the owned links.
    linkManager.metadataManager.setOwnedPartitions(Set(0))
    val port = ClusterLinkConfig.EligibleForPublicPkcPortMigrationProp
    val intranet = ClusterLinkConfig.EligibleForPublicPkcIntranetBootstrapMigrationProp
    val c2c = ClusterLinkConfig.CloudToCloudLinkProp
    // Each entry differs from port-aws in one respect: the cloud provider in the host, a migrated
    // flag, the cloud-to-cloud flag, an internal host label, or the link name. The lkc entries
    // differ from each other by a private label.
    Seq(
      "port-aws" -> Map(port -> "true", c2c -> "true", "bootstrap.servers" -> "pkc-1.us-west-2.aws.example.com:9092"),
      "port-gcp" -> Map(port -> "true", c2c -> "true", "bootstrap.servers" -> "pkc-2.us-central1.gcp.example.com:9092"),
      "port-no-provider" -> Map(port -> "true", c2c -> "true", "bootstrap.servers" -> "pkc-3.example.com:9092"),
      "port-migrated" -> Map(port -> "true", ClusterLinkConfig.PublicPkcPortMigratedProp -> "true", c2c -> "true",
        "bootstrap.servers" -> "pkc-1.us-west-2.aws.example.com:9092"),
      "port_healthcheck" -> Map(port -> "true", c2c -> "true", "bootstrap.servers" -> "pkc-1.us-west-2.aws.example.com:9092"),
      "port-not-cloud-to-cloud" -> Map(port -> "true", "bootstrap.servers" -> "pkc-1.us-west-2.aws.example.com:9092"),
      "port-internal" -> Map(port -> "true", c2c -> "true", "bootstrap.servers" -> "pkc-4.internal.aws.example.com:9092"),
      "intranet-aws" -> Map(intranet -> "true", c2c -> "true", "bootstrap.servers" -> "pkc-1.us-west-2.aws.example.com:9092"),
      "intranet-gcp" -> Map(intranet -> "true", c2c -> "true", "bootstrap.servers" -> "pkc-2.us-central1.gcp.example.com:9092"),
      "intranet-migrated" -> Map(intranet -> "true", ClusterLinkConfig.PublicPkcMigratedToIntranetBootstrapProp -> "true",
        c2c -> "true", "bootstrap.servers" -> "pkc-1.us-west-2.aws.example.com:9092"),
      "lkc-public" -> Map(intranet -> "true", c2c -> "true", "bootstrap.servers" -> "lkc-1.us-west-2.aws.example.com:9092"),
      "lkc-private" -> Map(intranet -> "true", c2c -> "true", "bootstrap.servers" -> "lkc-2.private.aws.example.com:9092")
    ).foreach { case (name, props) =>
      // These links are added through the link manager. The next link is known only to the
      // metadata manager, and the expected counts show it is not counted.
      linkManager.addClusterLink(ClusterLinkData(name, Uuid.randomUuid(), None), new ClusterLinkConfig(props.asJava))
    }
    linkManager.metadataManager.addClusterLink(ClusterLinkData("no-connection-manager", Uuid.randomUuid(), None))
    brokerMetrics.startup()
    // The gauges are read before shutdown, because shutdown removes them from the registry.
    val counts = Seq("public-pkc-port-migration-candidate-link-count", "public-pkc-migrating-to-intranet-bootstrap-candidate-link-count",
      "public-lkc-migrating-to-intranet-bootstrap-candidate-link-count").map(value(_))
    brokerMetrics.shutdown()
    counts
  }

  @Test
  def migrationCandidateGaugesCountOwnedLinksByTheirRules(): Unit = {
    // Both calls use the same links. The first config narrows each rule so that exactly one link
    // passes each; the second shows what the defaults let through.
    assertEquals(Seq(1.0, 1.0, 1.0), migrationCandidateCounts(new KafkaConfig(backgroundThreads = 0,
      clusterLinkPublicPkcPortSkipTranslationCloudProviders = Seq("gcp"),
      clusterLinkPublicPkcIntranetTranslationEnabledCloudProviders = Seq("aws"),
      clusterLinkPublicLkcTranslateToIntranetBootstrapEnable = true)))
    // An empty skip list takes every provider, even none; an empty allow list takes none.
    assertEquals(Seq(3.0, 0.0, 0.0), migrationCandidateCounts(new KafkaConfig(backgroundThreads = 0)))
  }

  @Test
  def gaugesReadTheLinkManagerWhenSampled(): Unit = {
    // The metadata manager is built with 2. Which links share a's partition is computed from it
    // below rather than assumed.
    val metadataManager = new ClusterLinkMetadataManager(2)
    val (linkManager, brokerMetrics) = this.brokerMetrics(new KafkaConfig(backgroundThreads = 2), metadataManager, isMultiTenant = true)
    brokerMetrics.startup()
    val thread0 = "thread" -> "0"
    // There are no links yet, so thread 0 carries none.
    assertEquals(0.0, value("background-thread-usage", thread0))

    // Links a and c have tenant t1, b has t2, and d has no tenant.
    val links = Seq("a" -> Some("t1"), "b" -> Some("t2"), "c" -> Some("t1"), "d" -> None).map { case (name, tenant) =>
      val link = ClusterLinkData(name, Uuid.randomUuid(), tenant)
      linkManager.addClusterLink(link, new ClusterLinkConfig(Map("bootstrap.servers" -> "localhost:9092").asJava))
      link
    }
    // Links alternate between the two threads: a and c on thread 0, b and d on thread 1.
    assertEquals(2.0, value("background-thread-usage", thread0))
    // Thread 0 holds a and c, both t1, so it has one tenant. Thread 1 holds b (t2) and d (none)
    // and also reads 1, so a tenantless link adds no tenant.
    assertEquals(1.0, value("background-thread-tenants", thread0))
    assertEquals(1.0, value("background-thread-tenants", "thread" -> "1"))
    // Nothing is owned yet, so both partition gauges read 0.
    assertEquals(0.0, value("metadata-topic-owned-partitions-count"))
    assertEquals(0.0, value("max-link-count-per-metadata-topic-partition"))
    // Owns a's partition. The expected counts below come from the same mapping, so the asserts
    // hold whichever links share it.
    val partitionOfA = metadataManager.metadataTopicPartition(links.head.linkId)
    metadataManager.setOwnedPartitions(Set(partitionOfA))
    val owned = links.filter(link => metadataManager.metadataTopicPartition(link.linkId) == partitionOfA)
    assertEquals(1.0, value("metadata-topic-owned-partitions-count"))
    assertEquals(owned.size.toDouble, value("link-count-with-owned-link-coordinator"))
    assertEquals(owned.size.toDouble, value("max-link-count-per-metadata-topic-partition"))
    // The coordinators on thread 0 are the owned links among a and c, the two placed there.
    assertEquals(owned.count(l => l.linkName == "a" || l.linkName == "c").toDouble,
      value("background-thread-link-coordinators", thread0))

    // release holds the first task open, and done signals that the local admin request has run.
    val release = new CountDownLatch(1)
    val done = new CountDownLatch(1)
    // The first task on a's thread blocks on release, so the empty task and the admin request
    // queue behind it. The 50 ms sleep makes the queued task's wait at least 50 ms when the gauge
    // is sampled.
    linkManager.runLinkTask(links.head.linkId)(release.await())
    linkManager.runLinkTask(links.head.linkId)(())
    linkManager.queueLocalAdminRequest(links.head.linkId)(done.countDown())
    Thread.sleep(50)
    assertTrue(value("background-thread-max-task-wait-time-ms", thread0) >= 50)
    // One admin request is still waiting behind the blocked task.
    assertEquals(1.0, value("local-admin-queue-size", thread0))
    release.countDown()
    // Once the blocker is released and the admin request has run, both gauges read 0 again.
    done.await()
    assertEquals(0.0, value("local-admin-queue-size", thread0))
    assertEquals(0.0, value("background-thread-max-task-wait-time-ms", thread0))

    val pool = "pool" -> FetcherPool.Default.name
    // The gauges read the default pool's allocator on each sample, so allocations made after
    // startup show directly: total 100 + 300 = 400, min 100 (t1), max 300 (t2).
    val allocator = linkManager.fetchResponseAllocator(FetcherPool.Default)
    allocator.allocate("t1", 100)
    allocator.allocate("t2", 300)
    assertEquals(400.0, value("fetch-size-allocated-total", pool))
    assertEquals(100.0, value("tenant-fetch-size-allocated-min", pool))
    assertEquals(300.0, value("tenant-fetch-size-allocated-max", pool))
    // Both are shut down before the single-tenant set is built on the same registry, so leftover
    // multi-tenant metrics cannot satisfy the absence checks.
    brokerMetrics.shutdown()
    linkManager.shutdown()

    // With a single tenant, the pool total is still registered, but the tenant minimum, per-thread
    // tenants and owned-partition gauges are not.
    val (_, singleTenant) = this.brokerMetrics(new KafkaConfig(backgroundThreads = 1))
    singleTenant.startup()
    assertTrue(exists("fetch-size-allocated-total", pool))
    assertFalse(exists("tenant-fetch-size-allocated-min", pool))
    assertFalse(exists("background-thread-tenants", thread0))
    assertFalse(exists("metadata-topic-owned-partitions-count"))
  }

  @Test
  def shutdownRemovesAllThatStartupAdded(): Unit = {
    // Snapshot of the registry's metric names before anything is built.
    val before = metrics.metrics.keySet.asScala.toSet
    val (linkManager, brokerMetrics) = this.brokerMetrics(new KafkaConfig(backgroundThreads = 2, clusterLinkK2Enable = true,
      dataPlaneListeners = Seq(new Endpoint("EXTERNAL", SecurityProtocol.PLAINTEXT, "localhost", 9092))), isMultiTenant = true)
    // Shutdown without a prior startup must leave the registry as it was.
    brokerMetrics.shutdown()
    assertEquals(before, metrics.metrics.keySet.asScala.toSet)
    brokerMetrics.startup()
    // Sensor names are taken while started, so they can be checked as gone after shutdown.
    val sensorNames = sensorVars(brokerMetrics).map(_.name) ++ brokerMetrics.rbacAuthorizationSensors.values.map(_.name)
    brokerMetrics.shutdown()
    // Every metric that startup added is removed, including the per-listener, per-thread and K2
    // metrics this config enables.
    assertEquals(before, metrics.metrics.keySet.asScala.toSet)
    sensorNames.foreach(name => assertNull(metrics.getSensor(name), name))
    // A decision recorded after shutdown must not throw.
    brokerMetrics.recordAuthzDecision("CreateClusterLinks", "cluster", authorized = true)
    linkManager.shutdown()
  }
}
