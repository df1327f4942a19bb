/*
 * The BlockingSend of a cluster link: sends each request to one source broker over the link's
 * network client, connecting first when needed, and waits for the response.
 */
package kafka.server.link

import kafka.server.BlockingSend
import org.apache.kafka.clients.{ClientResponse, NetworkClientUtils}
import org.apache.kafka.common.Node
import org.apache.kafka.common.requests.AbstractRequest
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.network.BrokerEndPoint

import java.net.SocketTimeoutException

class ClusterLinkAsyncSender(clusterLinkClient: ClusterLinkNetworkClient, sourceBroker: BrokerEndPoint, time: Time)
  extends BlockingSend {

  private val sourceNode = new Node(sourceBroker.id, sourceBroker.host, sourceBroker.port)
  private val networkClient = clusterLinkClient.networkClient

  override def brokerEndPoint(): BrokerEndPoint = sourceBroker

  /**
   * Throws when the connection or the response fails, or the connection takes longer than the
   * link's request timeout.
   */
  override def sendRequest(requestBuilder: AbstractRequest.Builder[_ <: AbstractRequest]): ClientResponse = {
    if (!NetworkClientUtils.awaitReady(networkClient, sourceNode, time, clusterLinkClient.requestTimeoutMs))
      throw new SocketTimeoutException(s"Failed to connect to $sourceBroker within ${clusterLinkClient.requestTimeoutMs} ms")
    val request = networkClient.newClientRequest(sourceNode.idString, requestBuilder, time.milliseconds, true)
    NetworkClientUtils.sendAndReceive(networkClient, request, time)
  }

  override def initiateClose(): Unit = networkClient.initiateClose()

  override def close(): Unit = networkClient.close()
}
