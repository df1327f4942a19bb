/*
 * The type that cluster-link components record into, and the names and tags that the broker-wide
 * cluster-link metrics share. ClusterLinkBrokerMetrics implements it.
 */
package kafka.server.link

import org.apache.kafka.common.metrics.Sensor

/**
 * What a link fetcher records into; the broker's ClusterLinkBrokerMetrics holds the sensor.
 */
trait ClusterLinkMetrics {
  def destinationLagLinkFetcherThrottleSensor: Sensor
}

object ClusterLinkMetrics {

  /**
   * The metric group of every broker-wide cluster-link sensor and gauge.
   */
  val metricsGroup = "cluster-link-metrics"

  /**
   * Whether this broker initiated a reverse connection (outbound) or accepted it (inbound).
   */
  object ConnectionMode extends Enumeration {
    val Inbound, Outbound = Value
  }

  def connectionModeTag(mode: ConnectionMode.Value): Map[String, String] = Map("mode" -> mode.toString.toLowerCase)

  def reasonTag(reason: String): Map[String, String] = Map("reason" -> reason)

  def poolTag(poolName: String): Map[String, String] = Map("pool" -> poolName)

  /**
   * Keys one rbac-authorization sensor: the request, the permission checked and "allowed" or
   * "denied".
   */
  case class AuthzDecision(request: String, permission: String, result: String)
}
