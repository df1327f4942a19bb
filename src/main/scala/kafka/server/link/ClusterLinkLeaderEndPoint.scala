/*
 * Builds and runs the leader endpoint that a cluster-link fetcher uses to pull records from a
 * remote leader. The companion object wires a new fetch session handler, a request builder and a
 * throttler carrying the given throttle listener into either a blocking or an async endpoint. It
 * also holds the per-partition readiness check that both kinds share. The class reports readiness
 * through that check and keeps fetch-size state in the request builder. It sends metadata and
 * list-offsets requests over the blocking sender, and a failed list-offsets call becomes
 * per-partition error responses instead of an exception.
 */
package kafka.server.link

import kafka.server._
import org.apache.kafka.clients.{ClientResponse, FetchSessionHandler}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.message.{ListOffsetsRequestData, ListOffsetsResponseData, MetadataResponseData}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.record.RecordBatch
import org.apache.kafka.common.requests.{ListOffsetsRequest, ListOffsetsResponse, MetadataResponse}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.utils.LogContext
import org.apache.kafka.server.quota.ReplicaQuota

import java.util.Collections
import io.confluent.kafka.server.TierOffsetInfo

import scala.collection.{Map, Set, mutable}
import scala.jdk.CollectionConverters._

object ClusterLinkLeaderEndPoint {

  /**
   * Applies three gates in order: mirror log readiness, then lag, then replication health. For
   * example, with flow control 100, log end offset 500 and high watermark 350, the lag is 150 >
   * 100, so the result is false and the throttle sensor records if asked. With -1 or -2 the lag
   * gate is skipped. Then -2 rejects under-replicated partitions and every other value rejects
   * partitions under min ISR.
   */
  def isReadyForFetchForPartition(partition: ClusterLinkPartition,
                                  clusterLinkMetrics: ClusterLinkMetrics,
                                  linkFetcherFlowControl: Integer,
                                  updateLagSensor: Boolean): Boolean = {

    // `readyForFetch`: does not have a mirror log; or mirror log is ready for fetch requests
    if (!partition.mirrorLeaderLogIfLocal.forall(_.isReadyForFetch)) return false

    // Link fetcher flow control is disabled if `linkFetcherFlowControl` < 0.
    if (linkFetcherFlowControl >= 0) {
      // exists on an absent mirror log is false, so the lag gate never blocks a partition without
      // a local mirror log.
      val lagExceeded = partition.mirrorLeaderLogIfLocal.exists(l => (l.logEndOffset - l.highWatermark) > linkFetcherFlowControl)
      if (lagExceeded) {
        // The sensor is recorded only on a real lag rejection, and only when the caller asks, so
        // checks that should not count can skip it.
        if (updateLagSensor) clusterLinkMetrics.destinationLagLinkFetcherThrottleSensor.record()
        return false
      }
    }

    // `linkFetcherFlowControl` == -2 makes under-replicated partitions not ready for fetch;
    // otherwise partitions under min ISR are not ready for fetch
    if (linkFetcherFlowControl == -2) {
      !partition.isUnderReplicated
    } else {
      !partition.isUnderMinIsr
    }
  }

  /**
   * The throttle listener is attached before the endpoint is built. The session handler is keyed
   * by the broker id of the sender's endpoint.
   */
  def apply(
      logContext: LogContext,
      time: Time,
      blockingSender: BlockingSend,
      clusterLinkClient: ClusterLinkNetworkClient,
      brokerConfig: KafkaConfig,
      clusterLinkConfig: ClusterLinkConfig,
      fetchThrottleListener: ClusterLinkFetchThrottleListener,
      partitionProvider: ClusterLinkPartitionProvider,
      replicaManager: ClusterLinkReplicaManager,
      quota: ReplicaQuota,
      clusterLinkMetrics: ClusterLinkMetrics
  ): ClusterLinkLeaderEndPoint = {
    val fetchSessionHandler = new FetchSessionHandler(logContext, blockingSender.brokerEndPoint().id)
    val requestBuilder = new ClusterLinkLeaderRequestBuilder(clusterLinkConfig, time)
    val throttler = new ClusterLinkFollowerFetchThrottler(replicaManager)
    throttler.addThrottleListeners(fetchThrottleListener)
    new ClusterLinkLeaderEndPoint(
      logContext.logPrefix,
      blockingSender,
      clusterLinkClient,
      fetchSessionHandler,
      requestBuilder,
      throttler,
      brokerConfig,
      clusterLinkConfig,
      partitionProvider,
      replicaManager,
      quota,
      clusterLinkMetrics)
  }

  /**
   * Same wiring as apply, but over the async sender, producing the async endpoint type.
   */
  def createAsyncLeaderEndpoint(
      logContext: LogContext,
      time: Time,
      asyncSender: ClusterLinkAsyncSender,
      clusterLinkClient: ClusterLinkNetworkClient,
      brokerConfig: KafkaConfig,
      clusterLinkConfig: ClusterLinkConfig,
      fetchThrottleListener: ClusterLinkFetchThrottleListener,
      partitionProvider: ClusterLinkPartitionProvider,
      replicaManager: ClusterLinkReplicaManager,
      quota: ReplicaQuota,
      clusterLinkMetrics: ClusterLinkMetrics
    ): ClusterLinkAsyncLeaderEndPoint = {
    val fetchSessionHandler = new FetchSessionHandler(logContext, asyncSender.brokerEndPoint().id)
    val requestBuilder = new ClusterLinkLeaderRequestBuilder(clusterLinkConfig, time)
    val throttler = new ClusterLinkFollowerFetchThrottler(replicaManager)
    throttler.addThrottleListeners(fetchThrottleListener)
    new ClusterLinkAsyncLeaderEndPoint(
      logContext.logPrefix,
      asyncSender,
      clusterLinkClient,
      fetchSessionHandler,
      requestBuilder,
      throttler,
      brokerConfig,
      clusterLinkConfig,
      partitionProvider,
      replicaManager,
      quota,
      clusterLinkMetrics)
  }
}

class ClusterLinkLeaderEndPoint(logPrefix: String,
                                blockingSender: BlockingSend,
                                clusterLinkClient: ClusterLinkNetworkClient,
                                override private[server] val fetchSessionHandler: FetchSessionHandler,
                                override private[server] val requestBuilder: ClusterLinkLeaderRequestBuilder,
                                throttler: FollowerThrottler,
                                brokerConfig: KafkaConfig,
                                clusterLinkConfig: ClusterLinkConfig,
                                partitionProvider: ClusterLinkPartitionProvider,
                                replicaManager: ClusterLinkReplicaManager,
                                quota: ReplicaQuota,
                                clusterLinkMetrics: ClusterLinkMetrics)
  extends RemoteLeaderEndPoint(logPrefix, blockingSender, fetchSessionHandler, requestBuilder, throttler, brokerConfig, replicaManager.replicaManager, quota) {

  override val isTruncationOnFetchSupported: Boolean = false

  /**
   * The log start offset comes from the partition provider's mirror local log rather than from the
   * replica manager's logs.
   */
  override protected def logStartOffset(topicPartition: TopicPartition): Long = partitionProvider.mirrorLocalLogOrException(topicPartition).logStartOffset

  /**
   * Fetch response size lives in the shared request builder, so this setter and fetchResponseSize
   * read and write the same value.
   */
  def updateFetchResponseSize(fetchResponseSize: Int): Unit = requestBuilder.fetchResponseSize = fetchResponseSize

  def fetchResponseSize(): Integer = requestBuilder.fetchResponseSize

  def lastFetchTimeMs(): Long = requestBuilder.lastFetchTimeMs

  /**
   * Overwrites the inherited fetch size that later fetch requests use.
   */
  def setFetchSize(fetchSizeBytes: Int): Unit = fetchSize = fetchSizeBytes

  override def fetchTierMaterializationTarget(topicPartition: TopicPartition, leaderEpoch: Int): TierOffsetInfo = {
    // Always throws, so this endpoint can never serve tiered materialization targets.
    throw new UnsupportedOperationException("Cluster link leader endpoint does not support tiered partitions")
  }

  override def isReadyForFetch(tp: TopicPartition): Boolean = {
    // Readiness checks made by the fetcher do count toward the lag throttle sensor.
    val updateLagSensor = true
    // A partition that is not online yields None, so it is never ready for fetch.
    partitionProvider
      .onlinePartition(tp)
      .exists(ClusterLinkLeaderEndPoint.isReadyForFetchForPartition(
        _, clusterLinkMetrics, clusterLinkConfig.linkFetcherFlowControl, updateLagSensor))
  }

  override def shouldBackoff(isQuotaExceeded: Boolean): Boolean = {
    // Backoff can apply only when tenant link quotas are enabled and the quota is the adapter
    // type. Every other case returns false and never backs off.
    if (brokerConfig.clusterLinkTenantLinkQuotaEnable) {
      quota match {
        case adapter: ClusterLinkReplicaQuotaAdapter =>
          adapter.maybeBackoffAndGetThrottled(isQuotaExceeded, clusterLinkConfig.clusterLinkTenantLinkQuotaHighPriority)
        case _ => false
      }
    } else {
      false
    }
  }

  /**
    * Enable time based delay when all partitions are in sync.
    */
  def isNonBlocking: Boolean = false

  override def close(): Unit = {
    // The base endpoint is closed before the link client's metrics are removed.
    super.close()
    clusterLinkClient.removeMetrics()
  }

  def fetchTopicMetadata(topic: String): MetadataResponseData.MetadataResponseTopic = {
    val metadataRequest = requestBuilder.buildMetadataRequest(Collections.singletonList(topic))
    debug(s"Sending metadata request for topic $topic: $metadataRequest")
    // This is a blocking call for a single topic, and any send failure propagates to the caller
    // unhandled.
    val response = blockingSender.sendRequest(metadataRequest)
    val responseBody = response.responseBody.asInstanceOf[MetadataResponse]
    debug(s"Received metadata response $response")
    responseBody.data.topics.find(topic)
  }

  def fetchLatestOffsets(partitions: Set[TopicPartition]): Map[TopicPartition, ListOffsetsResponseData.ListOffsetsPartitionResponse] = {
    // Every partition gets epoch -1, which skips leader-epoch validation, and timestamp -1, the
    // list-offsets value for the latest offset.
    val request = createListOffsetsRequest(partitions.map(tp => tp -> ((RecordBatch.NO_PARTITION_LEADER_EPOCH, ListOffsetsRequest.LATEST_TIMESTAMP))).toMap)

    debug(s"Sending latest offsets request for partitions $partitions : $request")
    try {
      val response = blockingSender.sendRequest(request)
      processListOffsetsResponse(response)
    } catch {
      // Any Throwable, including send or cast failures, is turned into per-partition error entries
      // instead of being rethrown.
      case t: Throwable => processListOffsetsFailure(partitions, t)
    }
  }

  /**
    * Create the request for list offsets.
    */
  protected def createListOffsetsRequest(
    partitionsWithEpochAndTimestamp: Map[TopicPartition, (Int, Long)]): ListOffsetsRequest.Builder = {
    // Groups partitions by topic name. For example, a-0, a-1 and b-0 become two topic entries,
    // with two partitions under a and one under b.
    val topics = mutable.Map[String, ListOffsetsRequestData.ListOffsetsTopic]()
    partitionsWithEpochAndTimestamp.foreach { case (tp, (currentLeaderEpoch, timestamp)) =>
      val topic = topics.getOrElseUpdate(tp.topic, new ListOffsetsRequestData.ListOffsetsTopic().setName(tp.topic))
      topic.partitions.add(new ListOffsetsRequestData.ListOffsetsPartition()
        .setPartitionIndex(tp.partition)
        .setTimestamp(timestamp)
        .setCurrentLeaderEpoch(currentLeaderEpoch))
    }
    requestBuilder.buildListOffsetsRequest(topics.values.toList.asJava)
  }

  /**
    * Process list offset response on success and convert it to a map with topic partition as the key.
    */
  protected def processListOffsetsResponse(response: ClientResponse):
      Map[TopicPartition, ListOffsetsResponseData.ListOffsetsPartitionResponse] = {
    val responseBody = response.responseBody.asInstanceOf[ListOffsetsResponse]
    debug(s"Received list offsets response $response")
    // Flattens the per-topic results into one map. If a partition appears twice, the later entry
    // wins through toMap.
    responseBody.data.topics.asScala.flatMap { topicResult =>
      topicResult.partitions.asScala.map { partitionResult =>
        new TopicPartition(topicResult.name, partitionResult.partitionIndex) -> partitionResult
      }
    }.toMap
  }

  /**
    * Handle failure, populate each partition's response error as the exception thrown.
    */
  protected def processListOffsetsFailure(partitions: Set[TopicPartition], t: Throwable):
      Map[TopicPartition, ListOffsetsResponseData.ListOffsetsPartitionResponse] = {
    warn(s"Error when sending list offsets request for $partitions", t)
    // Errors.forException maps exceptions it does not recognise to UNKNOWN_SERVER_ERROR.
    val error = Errors.forException(t)
    // Each entry carries only the partition index and error code, so callers must check the error
    // before reading any offset.
    partitions.map { tp => tp ->
      new ListOffsetsResponseData.ListOffsetsPartitionResponse()
        .setPartitionIndex(tp.partition)
        .setErrorCode(error.code)
    }.toMap
  }
}
