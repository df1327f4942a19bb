/*
 * Shared cluster-link metric constants.
 */
package org.apache.kafka.server.link

object ClusterLinkMetricsUtils {

  /**
   * The cluster-link admin requests whose permission checks are counted by rbac-authorization.
   */
  val RBAC_AUTHORIZATION_REQUESTS: java.util.List[String] =
    java.util.List.of("CreateClusterLinks", "DeleteClusterLinks", "AlterMirrors")
}
