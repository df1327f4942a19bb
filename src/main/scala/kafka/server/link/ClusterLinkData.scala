/*
 * What the link metadata holds for one cluster link.
 */
package kafka.server.link

import org.apache.kafka.common.Uuid

/**
 * tenantPrefix is set only for links that belong to a tenant of a multi-tenant broker.
 */
case class ClusterLinkData(linkName: String, linkId: Uuid, tenantPrefix: Option[String])
