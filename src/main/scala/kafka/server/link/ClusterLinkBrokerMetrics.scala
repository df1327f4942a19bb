/*
 * Registers and removes the broker-wide metrics for cluster linking: counting and timing sensors
 * that other link components record into, and gauges that read live state from the link manager
 * whenever they are sampled. Nothing exists until startup runs: it builds every sensor through one
 * ClusterLinkSensorFactory, assigns them to the public vars, and records each gauge name so that
 * shutdown can remove it again. Which sensors and gauges exist depends on the K2 broker flag, the
 * multi-tenant flag, the number of background threads, the fetcher pools and the data-plane
 * listeners. Reverse-connection counts per listener are AtomicIntegers created in startup and read
 * by gauges, so the increment and decrement methods only count for listeners known at startup.
 */
package kafka.server.link

import io.confluent.kafka.common.utils.ConfluentUtils
import kafka.server.FetcherPool
import org.apache.kafka.common.MetricName
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.metrics.Sensor
import org.apache.kafka.server.link.ClusterLinkMetricsUtils.RBAC_AUTHORIZATION_REQUESTS

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._
import scala.collection.mutable

/**
 * Holds the sensors as mutable vars so that one instance can be built first and filled by startup,
 * then emptied by shutdown; isMultiTenant only decides whether the tenant-related gauges are
 * registered.
 */
class ClusterLinkBrokerMetrics(
  metrics: Metrics,
  linkManager: ClusterLinkManager,
  isMultiTenant: Boolean
) extends ClusterLinkMetrics {

  import ClusterLinkMetrics._

  /**
   * Every sensor var starts as null and stays null until startup assigns it, so any record call
   * made before startup dereferences null.
   */
  var linkedTopicPartitionAdditionSensor: Sensor = _
  var linkedLeaderEpochChangeSensor: Sensor = _
  var aclsAddedSensor: Sensor = _
  var aclsAddFailedSensor: Sensor = _
  var aclsDeletedSensor: Sensor = _
  var aclsDeleteFailedSensor: Sensor = _
  var describeAclsFromSourceFailedSensor: Sensor = _
  var consumerOffsetCommitSensor: Sensor = _
  var consumerOffsetCommitFailedSensor: Sensor = _
  var topicConfigUpdateSensor: Sensor = _
  var topicConfigUpdateFailedSensor: Sensor = _
  var autoMirrorCreateSensor: Sensor = _
  var autoMirrorCreateFailedSensor: Sensor = _
  var autoMirrorDeleteSensor: Sensor = _
  var autoMirrorDeleteFailedSensor: Sensor = _
  var autoMirrorListTopicsFromSourceFailedSensor: Sensor = _
  var autoMirrorListTopicsFromDestinationFailedSensor: Sensor = _
  var autoMirrorListMirrorsFromSourceFailedSensor: Sensor = _
  var listConsumerOffsetsFromSourceFailedSensor: Sensor = _
  var listConsumerOffsetsFromDestinationFailedSensor: Sensor = _
  var listConsumerGroupsFromSourceFailedSensor: Sensor = _
  var prefixedAutoMirrorCreateSensor: Sensor = _
  var prefixedAutoMirrorCreateFailedSensor: Sensor = _
  var prefixedAutoMirrorTopicFilteredSensor: Sensor = _
  var outboundReverseConnectionCreatedSensor: Sensor = _
  var inboundReverseConnectionCreatedSensor: Sensor = _
  var outboundReverseConnectionClosedSensor: Sensor = _
  var inboundReverseConnectionClosedSensor: Sensor = _
  var outboundReverseConnectionFailedSensor: Sensor = _
  var activeClientConnectionsCountSensor: Sensor = _
  var clientConnectionsThrottleSensor: Sensor = _
  var destinationLagLinkFetcherThrottleSensor: Sensor = _
  var linkFetcherProduceThrottleSensor: Sensor = _
  var linkFetcherRequestThrottleSensor: Sensor = _

  /**
   * Unlike most of the sensors above, the timing, byte and batch sensors from here are built with
   * max and average metrics instead of total and rate, so each recording is treated as a sample
   * value and not as a count.
   */
  var linkFetcherFetchTimeSensor: Sensor = _
  var linkFetcherWaitingFetchTimeSensor: Sensor = _
  var linkFetcherAppendTimeSensor: Sensor = _
  var linkFetcherAppendBytesSensor: Sensor = _
  var linkFetcherAppendBatchesSensor: Sensor = _
  var timeToStopMirrorTopicFailoverSensor: Sensor = _
  var timeToStopMirrorTopicPromoteSensor: Sensor = _
  var truncateAndRestorePartitionsTruncatedSensor: Sensor = _
  var truncateAndRestoreMessagesTruncatedSensor: Sensor = _
  var localAdminQueueTimeSensor: Sensor = _
  var localAdminRequestTimeSensor: Sensor = _
  var remoteAdminQueueTimeSensor: Sensor = _
  var remoteAdminRequestTimeSensor: Sensor = _
  var linkTenantQuotaBackoffStateSensor: Sensor = _
  var migrateBootstrapOverrideFailedSensor: Sensor = _
  /**
   * The sensors from here to the K2 coordinator ones are assigned only when the broker's
   * clusterLinkK2Enable flag is set, so they stay null on brokers without it.
   */
  var abortedRecordsDiscardedSensor: Sensor = _
  var partitionServiceRequestSensor: Sensor = _
  var partitionServiceRequestFailedSensor: Sensor = _
  var partitionServiceRequestTimeSensor: Sensor = _
  var partitionServiceMetadataReadSensor: Sensor = _
  var partitionServiceWriterTokenUpdateSensor: Sensor = _
  var k2MirrorAppendSensor: Sensor = _
  var k2MirrorAppendSizeSensor: Sensor = _
  var k2MirrorAppendFailedSensor: Sensor = _
  var k2MirrorAppendConflictSensor: Sensor = _
  var k2MirrorAppendTimeSensor: Sensor = _
  var leaderEpochIndexReadSensor: Sensor = _
  var leaderEpochIndexReadFailedSensor: Sensor = _
  var leaderEpochIndexWriteSensor: Sensor = _
  var leaderEpochIndexWriteFailedSensor: Sensor = _
  var leaderEpochIndexReadTimeSensor: Sensor = _
  var leaderEpochIndexWriteTimeSensor: Sensor = _
  var k2LinkFetcherPartitionAssignedSensor: Sensor = _
  var k2LinkFetcherPartitionUnassignedSensor: Sensor = _
  var k2LinkFetcherPartitionReassignedSensor: Sensor = _
  var k2LinkCoordinatorPartitionAssignedSensor: Sensor = _
  var k2LinkCoordinatorPartitionUnassignedSensor: Sensor = _
  /**
   * Null until startup; after that it holds one sensor for each value of
   * MetadataRequestReason.allReasons.
   */
  var metadataRequestSensors: Map[MetadataRequestReason, Sensor] = _
  /**
   * Starts as an empty map instead of null, so recordAuthzDecision before startup or after
   * shutdown finds no sensor and records nothing.
   */
  var rbacAuthorizationSensors: Map[AuthzDecision, Sensor] = Map.empty
  
  /**
   * Every gauge registered through addMetric is appended here, and this buffer is the only record
   * that shutdown uses to remove those gauges.
   */
  private[link] val topLevelMetricsNames = mutable.Buffer[MetricName]()
  /**
   * Filled only in startup, one entry per data-plane listener name; each counter is read by that
   * listener's gauge and changed by the two methods below.
   */
  private[link] val reverseConnectionCountByListener = new java.util.HashMap[String, AtomicInteger]()

  /**
   * Increments the reverse connection count for the specified listener.
   */
  def incrementListenerReverseConnectionCount(listenerName: String): Unit = {
    // HashMap.get returns null for a listener that had no counter at startup, and Option turns
    // that into a no-op, so unknown listener names are ignored.
    Option(reverseConnectionCountByListener.get(listenerName)).foreach(_.incrementAndGet())
  }

  /**
   * Decrements the reverse connection count for the specified listener.
   */
  def decrementListenerReverseConnectionCount(listenerName: String): Unit = {
    // The count is not held at zero, so a decrement without a matching increment makes the gauge
    // report a negative number.
    Option(reverseConnectionCountByListener.get(listenerName)).foreach(_.decrementAndGet())
  }
  
  /**
   * Registers a gauge whose value is computed by calling the thunk each time the metric is read,
   * so it always reflects current link-manager state instead of a value cached at startup.
   */
  private def addMetric(name: MetricName, value: () => Double): Unit = {
    // The two-argument lambda ignores the metric config and timestamp that the metrics library
    // passes in and just evaluates the thunk.
    metrics.addMetric(name, (_, _) => value())
    // Remembered here because gauges have no sensor, and shutdown removes them by name.
    topLevelMetricsNames += name
  }

  /**
   * Must run before any sensor is recorded into; it assigns every sensor var, builds the keyed
   * sensor maps and registers all gauges, in that order.
   */
  def startup(): Unit = {
    // An empty base tag map means each sensor carries only the tags passed for it, such as the
    // connection mode, state, reason or pool tags further down.
    val factory = new ClusterLinkSensorFactory(metrics, Map.empty)

    // Both leading Option arguments are None for every sensor built in this method; the name and
    // description follow, with an optional tag map last.
    linkedTopicPartitionAdditionSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "linked-topic-partition-addition",
      "topic partition additions"
    )
    linkedLeaderEpochChangeSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "linked-leader-epoch-change",
      "leader elections triggered due to source leader changes"
    )
    aclsAddedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "acls-added",
      "ACLs added"
    )
    aclsAddFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "acls-add-failed",
      "ACLs which failed to be added"
    )
    aclsDeletedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "acls-deleted",
      "ACLs deleted"
    )
    aclsDeleteFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "acls-delete-failed",
      "ACLs which failed to be deleted"
    )
    describeAclsFromSourceFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "describe-acls-from-source-failed",
      "ACLs which failed to be described"
    )
    consumerOffsetCommitSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "consumer-offset-committed",
      "groups whose consumer offsets were synced"
    )
    consumerOffsetCommitFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "consumer-offset-commit-failed",
      "groups which failed to sync consumer offsets"
    )
    topicConfigUpdateSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "topic-config-update",
      "topic config updates"
    )
    topicConfigUpdateFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "topic-config-update-failed",
      "failed topic config updates"
    )
    autoMirrorCreateSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "auto-mirror-created",
      "mirror topics created automatically"
    )
    autoMirrorCreateFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "auto-mirror-create-failed",
      "mirror topics that failed to be created automatically"
    )
    autoMirrorDeleteSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "auto-mirror-deleted",
      "mirror topics deleted automatically when source topic no longer exists"
    )
    autoMirrorDeleteFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "auto-mirror-delete-failed",
      "mirror topics that failed to be deleted automatically"
    )
    autoMirrorListTopicsFromSourceFailedSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "auto-mirror-list-topics-from-source-failed",
        "Failed to list topics from source"
      )
    autoMirrorListTopicsFromDestinationFailedSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "auto-mirror-list-topics-from-destination-failed",
        "Failed to list topics from destination"
      )
    autoMirrorListMirrorsFromSourceFailedSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "auto-mirror-list-mirrors-from-source-failed",
        "Failed to list mirror topics from source"
      )
    listConsumerOffsetsFromSourceFailedSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "list-consumer-group-offsets-from-source-failed",
        "Failed to list consumer group offsets from source"
      )
    listConsumerOffsetsFromDestinationFailedSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "list-consumer-group-offsets-from-destination-failed",
        "Failed to list consumer group offsets from destination"
      )
    listConsumerGroupsFromSourceFailedSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "list-consumer-groups-from-source-failed",
        "Failed to list consumer groups from source"
      )
    prefixedAutoMirrorCreateSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "prefixed-auto-mirror-created",
        "Prefixed mirror topics created automatically"
      )
    prefixedAutoMirrorCreateFailedSensor =
      factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "prefixed-auto-mirror-create-failed",
        "Prefixed mirror topics that failed to be created automatically"
      )
    // A count sensor rather than a total-and-rate one, so only the running number of filtered-out
    // topics is kept.
    prefixedAutoMirrorTopicFilteredSensor =
      factory.createCountSensor(
        None,
        None,
        "prefixed-auto-mirror-topic-filtered",
        "Topics from source cluster that were filtered out and thus not mirrored"
      )
    // The inbound and outbound sensors share the metric name reverse-connection-created and differ
    // only by the connection-mode tag, which is what keeps their metric names distinct.
    outboundReverseConnectionCreatedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "reverse-connection-created",
      "outbound reverse connections initiated by this broker to the remote cluster",
      connectionModeTag(ConnectionMode.Outbound)
    )
    // Same name as the outbound sensor above; the Inbound tag separates them, and there is no
    // inbound counterpart of the failed sensor below.
    inboundReverseConnectionCreatedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "reverse-connection-created",
      "inbound reverse connections accepted by this broker from the remote cluster",
      connectionModeTag(ConnectionMode.Inbound)
    )
    outboundReverseConnectionClosedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "reverse-connection-closed",
      "outbound reverse connections initiated by this broker which have been closed",
      connectionModeTag(ConnectionMode.Outbound)
    )
    inboundReverseConnectionClosedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "reverse-connection-closed",
      "inbound reverse connections accepted by this broker which have been closed",
      connectionModeTag(ConnectionMode.Inbound)
    )
    outboundReverseConnectionFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None, None,
      "reverse-connection-failed",
      "outbound reverse connections initiated by this broker which have failed",
      connectionModeTag(ConnectionMode.Outbound)
    )
    activeClientConnectionsCountSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "link-client-connections",
      "The current number of active cluster link client connections on this broker"
    )
    clientConnectionsThrottleSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "link-client-connections-throttle",
      "The cluster link client connections throttle at the destination cluster"
    )
    destinationLagLinkFetcherThrottleSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "destination-lag-link-fetcher-throttle",
      "cluster link fetcher throttle due to replication lag at destination cluster"
    )
    linkFetcherProduceThrottleSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "link-fetcher-produce-throttle",
      "cluster link fetcher throttle due to produce quota violation"
    )
    linkFetcherRequestThrottleSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "link-fetcher-request-throttle",
      "cluster link fetcher throttle due to produce quota violation"
    )
    // Fetch time and waiting fetch time share the name link-fetcher-fetch-time and are told apart
    // only by the state tag, fetch or wait.
    linkFetcherFetchTimeSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "link-fetcher-fetch-time",
      "time between fetch requests for mirror partitions.",
      Map("state" -> "fetch")
    )
    // The wait state tag marks samples taken while a mirror partition sits in the waiting state,
    // kept apart from normal fetch samples.
    linkFetcherWaitingFetchTimeSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "link-fetcher-fetch-time",
      "time between offset fetch requests for mirror partitions in waiting state.",
      Map("state" -> "wait")
    )
    linkFetcherAppendTimeSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "link-fetcher-append-time",
      "time taken for appending records to mirror leader."
    )
    linkFetcherAppendBytesSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "link-fetcher-append-bytes",
      "bytes appended to mirror leader."
    )
    linkFetcherAppendBatchesSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "link-fetcher-append-batches",
      "batches appended to mirror leader."
    )
    timeToStopMirrorTopicFailoverSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "time-to-stop-mirror-topic-failover-ms",
      "time to stop mirror topic with failover in milliseconds"
    )
    timeToStopMirrorTopicPromoteSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "time-to-stop-mirror-topic-promote-ms",
      "time to stop mirror topic with promote in milliseconds"
    )
    truncateAndRestorePartitionsTruncatedSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "truncate-and-restore-partitions-truncated",
      "partitions truncated during truncate and restore"
    )
    truncateAndRestoreMessagesTruncatedSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "truncate-and-restore-messages-truncated",
      "messages truncated during truncate and restore"
    )
    localAdminQueueTimeSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "local-admin-queue-time-ms",
      "Time spent in the queue before local admin request is added to admin client for processing"
    )
    localAdminRequestTimeSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "local-admin-request-time-ms",
      "Time taken to process local admin client request after it is added to admin client"
    )
    remoteAdminQueueTimeSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "remote-admin-queue-time-ms",
      "Time spent in the queue before remote admin request is added to admin client for processing"
    )
    remoteAdminRequestTimeSensor = factory.createSensorForMaxAndAvgMetrics(
      None,
      None,
      "remote-admin-request-time-ms",
      "Time taken to process remote admin client request after it is added to admin client"
    )
    // A count sensor, so each recording adds to a running count of backoff occurrences instead of
    // feeding a rate.
    linkTenantQuotaBackoffStateSensor = factory.createCountSensor(
      None,
      None,
      "tenant-link-quota-backoff-state",
      "Backoff state for cluster links when tenant link quota is active"
    )
    migrateBootstrapOverrideFailedSensor = factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "migrate-bootstrap-override-failed",
      "Failed to migrate bootstrap override"
    )

    // The K2 sensors are only created when this flag is on; shutdown tolerates the vars that stay
    // null when it is off.
    if (linkManager.brokerConfig.clusterLinkK2Enable) {
      abortedRecordsDiscardedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "aborted-records-discarded",
        "Number of aborted records that were discarded"
      )
      partitionServiceRequestSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "partition-service-request",
        "K2 partition service requests"
      )
      partitionServiceRequestFailedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "partition-service-request-failed",
        "K2 partition service requests that failed"
      )
      // Percentile sensors need an upper bound for their histogram, given here as 5000, which
      // matches the milliseconds in the metric name.
      partitionServiceRequestTimeSensor = factory.createSensorForPercentileMetrics(
        None,
        None,
        "partition-service-request-time-ms",
        "Time taken to process K2 Partition Service requests",
        maxValue = 5000
      )
      partitionServiceMetadataReadSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "partition-service-metadata-read",
        "K2 partition service requests to read partition metadata"
      )
      partitionServiceWriterTokenUpdateSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "partition-service-writer-token-update",
        "K2 partition service writer token updates"
      )
      k2MirrorAppendSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-mirror-append",
        "K2 mirror append requests"
      )
      k2MirrorAppendFailedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-mirror-append-failed",
        "K2 mirror append failed requests"
      )
      k2MirrorAppendConflictSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-mirror-append-conflict",
        "K2 mirror appends that failed as a result of conflicts due to re-assignment"
      )
      k2MirrorAppendSizeSensor = factory.createSensorForMaxAndAvgMetrics(
        None,
        None,
        "k2-mirror-append-size",
        "K2 mirror append size"
      )
      // The append-time percentile uses the same 5000 bound as the partition service request time.
      k2MirrorAppendTimeSensor = factory.createSensorForPercentileMetrics(
        None,
        None,
        "k2-mirror-append-time-ms",
        "Time taken to process K2 append requests",
        maxValue = 5000
      )
      leaderEpochIndexReadSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "leader-epoch-index-read",
        "K2 leader epoch index reads"
      )
      leaderEpochIndexReadFailedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "leader-epoch-index-read-failed",
        "K2 leader epoch index reads that failed"
      )
      leaderEpochIndexWriteSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "leader-epoch-index-write",
        "K2 leader epoch index writes to bump epoch"
      )
      leaderEpochIndexWriteFailedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "leader-epoch-index-write-failed",
        "K2 leader epoch index writes that failed"
      )
      // Leader epoch index reads and writes use a tighter histogram bound of 1000.
      leaderEpochIndexReadTimeSensor = factory.createSensorForPercentileMetrics(
        None,
        None,
        "leader-epoch-index-read-time-ms",
        "Time taken to process K2 leader epoch index read",
        maxValue = 1000
      )
      leaderEpochIndexWriteTimeSensor = factory.createSensorForPercentileMetrics(
        None,
        None,
        "leader-epoch-index-write-time-ms",
        "Time taken to process K2 leader epoch index write",
        maxValue = 1000
      )
      k2LinkFetcherPartitionAssignedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-link-fetcher-partition-assigned",
        "K2 fetcher partitions assigned via reassignment"
      )
      k2LinkFetcherPartitionUnassignedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-link-fetcher-partition-unassigned",
        "K2 fetcher partitions unassigned via reassignment"
      )
      k2LinkFetcherPartitionReassignedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-link-fetcher-partition-reassigned",
        "K2 fetcher partitions reassigned via reassignment after a failure"
      )
      k2LinkCoordinatorPartitionAssignedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-link-coordinator-partition-assigned",
        "K2 coordinator partitions assigned via reassignment"
      )
      k2LinkCoordinatorPartitionUnassignedSensor = factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "k2-link-coordinator-partition-unassigned",
        "K2 coordinator partitions unassigned via reassignment"
      )
    }

    // Builds one sensor per metadata request reason, all under the same metric name and separated
    // by the reason tag; the map lets callers look up the sensor by reason without string work.
    metadataRequestSensors = MetadataRequestReason.allReasons.map { reason =>
      // The reason string is computed once and used both in the description and as the tag value.
      val reasonString = MetadataRequestReason.toReasonString(reason)
      reason -> factory.createSensorForTotalAndRateMetrics(
        None,
        None,
        "fetcher-manager-metadata-request",
        s"fetcher manager metadata requests triggered by $reasonString",
        reasonTag(reasonString)
      )
    }.toMap

    // Create a sensor for each REQUEST x PERMISSION x RESULT combination.
    rbacAuthorizationSensors = (for {
      // For example, three request names yield 3 × 2 × 2 = 12 sensors, all named
      // rbac-authorization and told apart by the request, permission and result tags; the same
      // strings form the AuthzDecision key.
      request <- RBAC_AUTHORIZATION_REQUESTS.asScala
      // Only these two permission strings get sensors, so recordAuthzDecision with any other
      // permission value finds no entry.
      permission <- List("cluster", "cluster_link")
      // These strings must match what recordAuthzDecision derives from its Boolean, or lookups
      // would miss.
      result <- List("allowed", "denied")
    } yield (AuthzDecision(request, permission, result), factory.createSensorForTotalAndRateMetrics(
      None,
      None,
      "rbac-authorization",
      "Cluster Link permission checks, tagged with the permission checked (Cluster:* or ClusterLink:*), " +
        "whether it allowed or denied, and the request it was checked for. A ClusterLink check runs " +
        "only where the Cluster check denied.",
      Map("request" -> request, "permission" -> permission, "result" -> result)
    ))).toMap

    // The first three multi-tenant gauges read counts straight from the metadata manager each time
    // they are sampled.
    if (isMultiTenant) {
      addMetric(new MetricName("metadata-topic-owned-partitions-count",
        metricsGroup,
        "Number of metadata topic owned partitions", Collections.emptyMap()),
        () => linkManager.metadataManager.metadataTopicOwnedPartitionCount().toDouble)

      addMetric(new MetricName("link-count-with-owned-link-coordinator",
        metricsGroup,
        "Total number of link with owned link coordinator", Collections.emptyMap()),
        () => linkManager.metadataManager.getClusterLinksWithOwnedLinkCoordinator().size.toDouble)

      addMetric(new MetricName("max-link-count-per-metadata-topic-partition",
        metricsGroup,
        "Max number of links per metadata topic partition", Collections.emptyMap()),
        () => linkManager.metadataManager.maxLinkCountPerMetadataTopicPartition.toDouble)

      // Counts, at read time, the links whose coordinator this broker owns and whose current
      // config passes publicPkcPortMigrationCandidate.
      addMetric(new MetricName("public-pkc-port-migration-candidate-link-count",
          metricsGroup,
          "Total number of links that are candidates for public port migration", Collections.emptyMap()),
          () => {
            // The owned-link list is fetched anew on every read, so the gauge follows coordinator
            // ownership changes without re-registration.
            val ownedClusterLinkData = linkManager.metadataManager.getClusterLinksWithOwnedLinkCoordinator()
            ownedClusterLinkData.count {
              // A link with no connection manager passes null as its config, and the predicate
              // returns false for null, so such a link is never counted.
              linkData => publicPkcPortMigrationCandidate(linkData.linkName, linkManager.connectionManager(linkData.linkId).map(_.currentConfig).getOrElse(null))
            }.toDouble
          })

    }

    // Registered whether or not the broker is multi-tenant, as is the lkc gauge below; the
    // counting follows the same pattern as the port-migration gauge.
    addMetric(new MetricName("public-pkc-migrating-to-intranet-bootstrap-candidate-link-count",
      metricsGroup,
      "Total number of links that are candidates for public pkc migration to intranet bootstrap", Collections.emptyMap()),
      () => {
        val ownedClusterLinkData = linkManager.metadataManager.getClusterLinksWithOwnedLinkCoordinator()
        ownedClusterLinkData.count {
          linkData => publicPkcMigratingToIntranetBootstrapCandidate(linkData.linkName, linkManager.connectionManager(linkData.linkId).map(_.currentConfig).getOrElse(null))
        }.toDouble
      })

    // Counts owned links passing publicLkcMigratingToIntranetBootstrapCandidate, fetching the list
    // and configs again each time it is read.
    addMetric(new MetricName("public-lkc-migrating-to-intranet-bootstrap-candidate-link-count",
      metricsGroup,
      "Total number of links that are candidates for public lkc migration to intranet bootstrap", Collections.emptyMap()),
      () => {
        val ownedClusterLinkData = linkManager.metadataManager.getClusterLinksWithOwnedLinkCoordinator()
        ownedClusterLinkData.count {
          linkData => publicLkcMigratingToIntranetBootstrapCandidate(linkData.linkName, linkManager.connectionManager(linkData.linkId).map(_.currentConfig).getOrElse(null))
        }.toDouble
      })

    // Registers a group of gauges per background thread index, tagged with the index as a string;
    // with 4 threads the tags run from "0" to "3", and with 0 threads none are added.
    for (i <- 0 until linkManager.brokerConfig.backgroundThreads) {
      // Each gauge closes over its own index i, so thread 2's gauge always asks the link manager
      // about thread 2.
      addMetric(new MetricName("background-thread-usage",
        metricsGroup,
        "Active usage count of a background thread that counts links and shared admin usage if any",
        Collections.singletonMap("thread", i.toString)),
        () => linkManager.backgroundThreadUsage(i).toDouble)

      // Tenant allocation per thread is only reported on multi-tenant brokers, so a thread gets
      // four gauges otherwise and five here.
      if (isMultiTenant) {
        addMetric(new MetricName("background-thread-tenants",
          metricsGroup,
          "Number of tenants allocated to each background thread",
          Collections.singletonMap("thread", i.toString)),
          () => linkManager.backgroundThreadTenants(i).toDouble)
      }

      addMetric(new MetricName("background-thread-link-coordinators",
        metricsGroup,
        "Number of link coordinators allocated to each background thread",
        Collections.singletonMap("thread", i.toString)),
        () => linkManager.backgroundThreadLinkCoordinators(i).toDouble)

      // Reports the longest time a ready task on this thread has waited since it last ran, read
      // from the link manager on each sample.
      addMetric(new MetricName("background-thread-max-task-wait-time-ms",
        metricsGroup,
        "Maximum amount of time that a ready task has been waiting since it was last run",
        Collections.singletonMap("thread", i.toString)),
        () => linkManager.backgroundThreadMaxTaskWaitMs(i).toDouble)

      addMetric(new MetricName("local-admin-queue-size",
        metricsGroup,
        "Backlog queue size for the local admin client associated with each background thread",
        Collections.singletonMap("thread", i.toString)),
        () => linkManager.localAdminQueueSize(i).toDouble)
    }

    // map is used only for its side effect of registering gauges; the resulting collection is
    // discarded.
    FetcherPool.values.map { pool =>
      // The allocator is looked up once per pool at startup, and the gauges keep reading that same
      // object afterwards.
      val allocator = linkManager.fetchResponseAllocator(pool)
      // The pool tag keeps the per-pool gauges apart, since every pool uses the same metric names.
      addMetric(new MetricName("fetch-size-allocated-total",
        metricsGroup,
        "Total fetch response size allocated for all the fetchers in the fetcher pool",
        poolTag(pool.name).asJava),
        () => allocator.totalAllocated.get.toDouble)

      // The per-tenant minimum and maximum gauges are added only for pools whose allocator reports
      // itself as multi-tenant.
      if (allocator.isMultiTenant) {
        addMetric(new MetricName("tenant-fetch-size-allocated-min",
          metricsGroup,
          "Minimum total fetch response size allocated to fetchers of a tenant in the fetcher pool",
          poolTag(pool.name).asJava),
          () => allocator.minAllocatedForTenant.toDouble)

        addMetric(new MetricName("tenant-fetch-size-allocated-max",
          metricsGroup,
          "Maximum total fetch response size allocated to fetchers of a tenant in the fetcher pool",
          poolTag(pool.name).asJava),
          () => allocator.maxAllocatedForTenant.toDouble)
      }
    }

    // Creates one reverse-connection counter and gauge per data-plane listener; listeners not in
    // this list never get a counter, so the increment and decrement methods ignore them.
    linkManager.brokerConfig.dataPlaneListeners.foreach(endpoint => {
      val listenerName = endpoint.listener
      // The counter starts at zero and is captured by the gauge below, so the gauge and the map
      // share the same AtomicInteger.
      val counter = new AtomicInteger(0)
      // Putting the counter into the map is what lets incrementListenerReverseConnectionCount and
      // decrementListenerReverseConnectionCount reach it by listener name.
      reverseConnectionCountByListener.put(listenerName, counter)
      // The listener tag separates the gauges, and the value is read from the shared counter each
      // time it is sampled.
      addMetric(new MetricName("listener-reverse-connection-count",
        metricsGroup,
        s"Current number of active reverse connections on listener $listenerName across all links on this " +
          "broker",
        Collections.singletonMap("listener", listenerName)),
        () => counter.get.toDouble)
    })
  }

  /**
   * Maps the Boolean to "allowed" or "denied" and records into the matching sensor; a request or
   * permission outside the combinations built in startup, or any call before startup, records
   * nothing.
   */
  def recordAuthzDecision(request: String, permission: String, authorized: Boolean): Unit = {
    val result = if (authorized) "allowed" else "denied"
    rbacAuthorizationSensors.get(AuthzDecision(request, permission, result)).foreach(_.record())
  }

  /**
   * The eligibility conjunction in parentheses checks linkConfig for null first, so the later
   * calls on it are not reached for null; when that conjunction is true, the link also needs a
   * pkc host with an external listener. The healthcheck suffix excludes links whose names end in
   * "_healthcheck".
   */
  private[link] def publicPkcPortMigrationCandidate(linkName: String, linkConfig: ClusterLinkConfig): Boolean = {
    (linkConfig != null && linkConfig.bootstrapOverrideEligibleForPublicPkcPortMigration && !linkConfig.hasPublicPkcPortMigrated && linkConfig.isCloudToCloudLink && !linkName.endsWith("_healthcheck")) &&
      linkConfig.pkcBasedHostWithExternalListener.map { pkcHost =>
        // Read from the broker config on every evaluation, so a change to the skip list shows up
        // at the next gauge read.
        val cloudProviderSkipList = linkManager.brokerConfig.clusterLinkPublicPkcPortSkipTranslationCloudProviders
        val cloudProvider = ConfluentUtils.extractCloudProviderFromPkcHost(pkcHost)
        // An empty skip list accepts any host, even one whose provider cannot be extracted;
        // otherwise the provider must be known and absent from the list, so with skip list {p1} a
        // host of provider p2 counts and one of provider p1 does not.
        cloudProviderSkipList.isEmpty ||
          (cloudProvider != null && !cloudProviderSkipList.contains(cloudProvider))
      }.getOrElse(false)
  }

  /**
   * Same shape as the port-migration predicate, but with the intranet-bootstrap eligibility and
   * migrated flags; a link without a pkc host with an external listener is never a candidate.
   */
  private[link] def publicPkcMigratingToIntranetBootstrapCandidate(linkName: String, linkConfig: ClusterLinkConfig): Boolean = {
    (linkConfig != null && linkConfig.bootstrapOverrideEligibleForPublicPkcPortMigratingToIntranetBootstrap && !linkConfig.hasPublicPkcMigratedToIntranetBootstrap && linkConfig.isCloudToCloudLink && !linkName.endsWith("_healthcheck")) &&
      linkConfig.pkcBasedHostWithExternalListener.map { pkcHost =>
        // Unlike the port-migration skip list, this is an allow list, read from the broker config
        // on every evaluation.
        val cloudProviderEnable = linkManager.brokerConfig.clusterLinkPublicPkcIntranetTranslationEnabledCloudProviders
        val cloudProvider = ConfluentUtils.extractCloudProviderFromPkcHost(pkcHost)
        // An empty list therefore matches nothing, and a host whose provider cannot be extracted
        // is never accepted.
        cloudProvider != null && cloudProviderEnable.contains(cloudProvider)
      }.getOrElse(false)
  }

  /**
   * Uses the same eligibility and migrated checks as the pkc intranet predicate, then requires an
   * lkc host with a public listener in the original bootstrap servers and the broker-level enable
   * flag; turning the flag off makes every link fail this test.
   */
  private[link] def publicLkcMigratingToIntranetBootstrapCandidate(linkName: String, linkConfig: ClusterLinkConfig): Boolean = {
    (linkConfig != null && linkConfig.bootstrapOverrideEligibleForPublicPkcPortMigratingToIntranetBootstrap && !linkConfig.hasPublicPkcMigratedToIntranetBootstrap && linkConfig.isCloudToCloudLink && !linkName.endsWith("_healthcheck")) &&
      ConfluentUtils.getLkcHostWithPublicListener(linkConfig.bootstrapServersOriginal()).toScala.isDefined &&
      linkManager.brokerConfig.clusterLinkPublicLkcTranslateToIntranetBootstrapEnable
  }

  /**
   * Removes every sensor and top-level gauge registered by startup; called without startup, every
   * var is null and both collections are empty, so it removes nothing.
   */
  def shutdown(): Unit = {
    // Option covers the case where startup never ran and the map is still null.
    val metadataRequestSensorIterable = Option(metadataRequestSensors).map(_.values).getOrElse(Seq.empty)
    (Seq(
      linkedTopicPartitionAdditionSensor,
      linkedLeaderEpochChangeSensor,
      aclsAddedSensor,
      aclsAddFailedSensor,
      aclsDeletedSensor,
      aclsDeleteFailedSensor,
      describeAclsFromSourceFailedSensor,
      consumerOffsetCommitSensor,
      consumerOffsetCommitFailedSensor,
      topicConfigUpdateSensor,
      topicConfigUpdateFailedSensor,
      autoMirrorCreateSensor,
      autoMirrorCreateFailedSensor,
      autoMirrorDeleteSensor,
      autoMirrorDeleteFailedSensor,
      autoMirrorListTopicsFromSourceFailedSensor,
      autoMirrorListTopicsFromDestinationFailedSensor,
      autoMirrorListMirrorsFromSourceFailedSensor,
      listConsumerOffsetsFromSourceFailedSensor,
      listConsumerOffsetsFromDestinationFailedSensor,
      listConsumerGroupsFromSourceFailedSensor,
      prefixedAutoMirrorCreateSensor,
      prefixedAutoMirrorCreateFailedSensor,
      prefixedAutoMirrorTopicFilteredSensor,
      outboundReverseConnectionCreatedSensor,
      inboundReverseConnectionCreatedSensor,
      outboundReverseConnectionClosedSensor,
      inboundReverseConnectionClosedSensor,
      outboundReverseConnectionFailedSensor,
      activeClientConnectionsCountSensor,
      clientConnectionsThrottleSensor,
      destinationLagLinkFetcherThrottleSensor,
      linkFetcherProduceThrottleSensor,
      linkFetcherRequestThrottleSensor,
      linkFetcherFetchTimeSensor,
      linkFetcherWaitingFetchTimeSensor,
      linkFetcherAppendTimeSensor,
      linkFetcherAppendBytesSensor,
      linkFetcherAppendBatchesSensor,
      timeToStopMirrorTopicFailoverSensor,
      timeToStopMirrorTopicPromoteSensor,
      truncateAndRestorePartitionsTruncatedSensor,
      truncateAndRestoreMessagesTruncatedSensor,
      localAdminQueueTimeSensor,
      localAdminRequestTimeSensor,
      remoteAdminQueueTimeSensor,
      remoteAdminRequestTimeSensor,
      migrateBootstrapOverrideFailedSensor,
      abortedRecordsDiscardedSensor,
      partitionServiceRequestSensor,
      partitionServiceRequestFailedSensor,
      partitionServiceRequestTimeSensor,
      partitionServiceMetadataReadSensor,
    ) ++ metadataRequestSensorIterable ++  Seq(
      partitionServiceWriterTokenUpdateSensor,
      k2MirrorAppendSensor,
      k2MirrorAppendSizeSensor,
      k2MirrorAppendFailedSensor,
      k2MirrorAppendConflictSensor,
      k2MirrorAppendTimeSensor,
      leaderEpochIndexReadSensor,
      leaderEpochIndexReadFailedSensor,
      leaderEpochIndexWriteSensor,
      leaderEpochIndexWriteFailedSensor,
      leaderEpochIndexReadTimeSensor,
      leaderEpochIndexWriteTimeSensor,
      k2LinkFetcherPartitionAssignedSensor,
      k2LinkFetcherPartitionUnassignedSensor,
      k2LinkFetcherPartitionReassignedSensor,
      k2LinkCoordinatorPartitionAssignedSensor,
      k2LinkCoordinatorPartitionUnassignedSensor,
      linkTenantQuotaBackoffStateSensor,
    ) ++ rbacAuthorizationSensors.values).foreach { sensor =>
      // Null sensors, such as the K2 ones on a broker without the flag, are skipped instead of
      // dereferenced; each of the rest is removed by its name.
      Option(sensor).foreach(s => metrics.removeSensor(s.name))
    }

    // Resetting to empty makes later recordAuthzDecision calls no-ops instead of recording into
    // removed sensors.
    rbacAuthorizationSensors = Map.empty

    // Removes each gauge by the name that addMetric kept, which covers the gauges that have no
    // sensor behind them.
    topLevelMetricsNames.foreach(metrics.removeMetric)
  }
}
