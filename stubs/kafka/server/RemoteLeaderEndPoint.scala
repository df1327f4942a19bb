/*
 * Stand-in for the host broker's endpoint to a remote leader: builds fetch requests through a fetch
 * session and a request builder, sends them over a BlockingSend and records the fetched bytes into
 * the replication quota. The subclass decides readiness, backoff and log start offsets.
 */
package kafka.server

import kafka.utils.Logging
import org.apache.kafka.clients.FetchSessionHandler
import org.apache.kafka.common.message.FetchResponseData
import org.apache.kafka.common.requests.{FetchRequest, FetchResponse}
import org.apache.kafka.common.{TopicPartition, Uuid}
import org.apache.kafka.server.quota.ReplicaQuota
import io.confluent.kafka.server.TierOffsetInfo

import java.util.Optional
import scala.jdk.CollectionConverters._

/**
 * Where a fetcher stands in one partition.
 */
case class PartitionFetchState(fetchOffset: Long, currentLeaderEpoch: Int)

/**
 * Makes the fetch request from what the fetch session sends.
 */
trait LeaderRequestBuilder {
  def buildFetchRequest(fetchData: FetchSessionHandler.FetchRequestData, maxWaitMs: Int, minBytes: Int): FetchRequest.Builder
}

abstract class RemoteLeaderEndPoint(logPrefix: String,
                                    blockingSender: BlockingSend,
                                    private[server] val fetchSessionHandler: FetchSessionHandler,
                                    private[server] val requestBuilder: LeaderRequestBuilder,
                                    throttler: FollowerThrottler,
                                    brokerConfig: KafkaConfig,
                                    replicaManager: ReplicaManager,
                                    quota: ReplicaQuota) extends Logging {

  var fetchSize: Int = brokerConfig.replicaFetchMaxBytes

  val isTruncationOnFetchSupported: Boolean

  protected def logStartOffset(topicPartition: TopicPartition): Long

  def fetchTierMaterializationTarget(topicPartition: TopicPartition, leaderEpoch: Int): TierOffsetInfo

  def isReadyForFetch(tp: TopicPartition): Boolean

  def shouldBackoff(isQuotaExceeded: Boolean): Boolean

  /**
   * None while the endpoint backs off; otherwise a request for the partitions that are ready and
   * not throttled, named by topic (no topic ids).
   */
  def buildFetch(partitions: Map[TopicPartition, PartitionFetchState]): Option[FetchRequest.Builder] = {
    if (shouldBackoff(quota.isQuotaExceeded)) return None
    val builder = fetchSessionHandler.newBuilder(partitions.size, false)
    partitions.foreach { case (tp, state) =>
      if (isReadyForFetch(tp) && !throttler.shouldThrottle(quota, tp))
        builder.add(tp, new FetchRequest.PartitionData(Uuid.ZERO_UUID, state.fetchOffset, logStartOffset(tp), fetchSize,
          Optional.of(Int.box(state.currentLeaderEpoch))))
    }
    Some(requestBuilder.buildFetchRequest(builder.build(), brokerConfig.replicaFetchWaitMaxMs, brokerConfig.replicaFetchMinBytes))
  }

  def fetch(request: FetchRequest.Builder): Map[TopicPartition, FetchResponseData.PartitionData] = {
    val response = blockingSender.sendRequest(request)
    val fetchResponse = response.responseBody.asInstanceOf[FetchResponse]
    val version = response.requestHeader.apiVersion
    fetchSessionHandler.handleResponse(fetchResponse, version)
    val partitionData = fetchResponse.responseData(fetchSessionHandler.sessionTopicNames, version).asScala.toMap
    quota.record(partitionData.values.map(FetchResponse.recordsSize(_).toLong).sum)
    partitionData
  }

  def close(): Unit = blockingSender.close()
}
