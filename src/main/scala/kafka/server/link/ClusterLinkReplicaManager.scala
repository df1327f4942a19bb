/*
 * The broker's replica manager as the cluster-link module sees it.
 */
package kafka.server.link

import kafka.server.ReplicaManager

class ClusterLinkReplicaManager(val replicaManager: ReplicaManager)
