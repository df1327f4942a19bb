/*
 * Stand-in for the host broker's BlockingSend: sends one request to one broker and waits for its
 * response.
 */
package kafka.server

import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.common.requests.AbstractRequest
import org.apache.kafka.server.network.BrokerEndPoint

trait BlockingSend {

  def brokerEndPoint(): BrokerEndPoint

  def sendRequest(requestBuilder: AbstractRequest.Builder[_ <: AbstractRequest]): ClientResponse

  def initiateClose(): Unit

  def close(): Unit
}
