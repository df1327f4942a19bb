/*
 * Builds the requests that a link fetcher sends to the source cluster. The source sees the link as
 * a client, so fetches are consumer fetches (replica id -1) and offsets are listed as a consumer.
 */
package kafka.server.link

import kafka.server.LeaderRequestBuilder
import org.apache.kafka.clients.FetchSessionHandler
import org.apache.kafka.common.IsolationLevel
import org.apache.kafka.common.message.ListOffsetsRequestData.ListOffsetsTopic
import org.apache.kafka.common.requests.{FetchRequest, ListOffsetsRequest, MetadataRequest}
import org.apache.kafka.common.utils.Time

/**
 * fetchResponseSize starts from the link config and is the max bytes of every later fetch request.
 */
class ClusterLinkLeaderRequestBuilder(clusterLinkConfig: ClusterLinkConfig, time: Time) extends LeaderRequestBuilder {

  @volatile var fetchResponseSize: Int = clusterLinkConfig.initialFetchResponseSize
  /**
   * When the last fetch request was built, 0 before the first.
   */
  @volatile var lastFetchTimeMs: Long = 0L

  /**
   * The partitions come without topic ids, so the request goes at most at version 12, the last
   * that names topics.
   */
  override def buildFetchRequest(fetchData: FetchSessionHandler.FetchRequestData, maxWaitMs: Int, minBytes: Int): FetchRequest.Builder = {
    lastFetchTimeMs = time.milliseconds
    FetchRequest.Builder.forConsumer(12.toShort, maxWaitMs, minBytes, fetchData.toSend)
      .setMaxBytes(fetchResponseSize)
      .removed(fetchData.toForget)
      .replaced(fetchData.toReplace)
      .metadata(fetchData.metadata)
  }

  def buildMetadataRequest(topics: java.util.List[String]): MetadataRequest.Builder = new MetadataRequest.Builder(topics, false)

  def buildListOffsetsRequest(topics: java.util.List[ListOffsetsTopic]): ListOffsetsRequest.Builder =
    ListOffsetsRequest.Builder.forConsumer(false, IsolationLevel.READ_UNCOMMITTED).setTargetTimes(topics)
}
