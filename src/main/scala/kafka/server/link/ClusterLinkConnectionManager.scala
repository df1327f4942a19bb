/*
 * Holds what a cluster link on this broker connects to the source cluster with.
 */
package kafka.server.link

class ClusterLinkConnectionManager(val currentConfig: ClusterLinkConfig)
