/*
 * Stand-in for the host broker's ReplicaManager, which the cluster-link module only hands on.
 */
package kafka.server

class ReplicaManager
