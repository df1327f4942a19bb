/*
 * Example: the host broker's part, in one short program. It starts the broker-wide cluster-link
 * metrics over a link manager, adds the links named on the command line, then pulls the named
 * topic from the source cluster (SOURCE_BOOTSTRAP, default 127.0.0.1:19092) through the first
 * link's leader endpoint, printing its metadata, latest offsets and fetched records.
 *
 * Usage: ClusterLinkExample <source-topic> <link-name> <link-name> [<link-name> ...]
 */
package kafka.server.link

import kafka.server.{KafkaConfig, PartitionFetchState, ReplicaManager}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.FetchResponse
import org.apache.kafka.common.security.auth.SecurityProtocol
import org.apache.kafka.common.utils.{LogContext, Time, Utils}
import org.apache.kafka.common.{Endpoint, TopicPartition, Uuid}
import org.apache.kafka.server.network.BrokerEndPoint

import scala.jdk.CollectionConverters._

object ClusterLinkExample {

  def main(args: Array[String]): Unit = {
    if (args.length < 3) {
      System.err.println("Usage: ClusterLinkExample <source-topic> <link-name> <link-name> [<link-name> ...]")
      sys.exit(1)
    }
    val topic = args.head
    val bootstrap = sys.env.getOrElse("SOURCE_BOOTSTRAP", "127.0.0.1:19092")
    val time = Time.SYSTEM

    // The broker's part: its registry and config, the link manager and the broker-wide metrics.
    val metrics = new Metrics()
    val brokerConfig = new KafkaConfig(backgroundThreads = 2,
      dataPlaneListeners = Seq(new Endpoint("EXTERNAL", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9092)))
    val metadataManager = new ClusterLinkMetadataManager(4)
    metadataManager.setOwnedPartitions((0 until 4).toSet)
    val linkManager = new ClusterLinkManager(brokerConfig, metadataManager, isMultiTenant = false)
    val brokerMetrics = new ClusterLinkBrokerMetrics(metrics, linkManager, isMultiTenant = false)
    brokerMetrics.startup()

    val links = args.tail.toSeq.map { linkName =>
      val config = new ClusterLinkConfig(Map("bootstrap.servers" -> bootstrap).asJava)
      linkManager.addClusterLink(ClusterLinkData(linkName, Uuid.randomUuid(), None), config)
      linkName -> config
    }
    brokerMetrics.incrementListenerReverseConnectionCount("EXTERNAL")
    brokerMetrics.recordAuthzDecision("CreateClusterLinks", "cluster", authorized = true)
    println("Cluster-link metrics that have a value other than 0:")
    metrics.metrics.asScala.toSeq.filter(_._1.group == ClusterLinkMetrics.metricsGroup)
      .map { case (name, metric) => (name.name + name.tags.asScala.toSeq.sorted.map { case (k, v) => s"$k=$v" }
        .mkString("{", ",", "}"), metric.metricValue.asInstanceOf[Double]) }
      .filter { case (_, value) => value != 0.0 && !value.isNaN }.sortBy(_._1)
      .foreach { case (name, value) => println(s"  $name = $value") }

    // The first link's leader endpoint to the source cluster.
    val (linkName, linkConfig) = links.head
    val client = new ClusterLinkNetworkClient(linkName, linkConfig, metrics, time)
    val sender = new ClusterLinkAsyncSender(client, new BrokerEndPoint(-1, Utils.getHost(bootstrap), Utils.getPort(bootstrap)), time)
    val partitionProvider = new ClusterLinkPartitionProvider
    val quota = new ClusterLinkReplicaQuotaAdapter(metrics.sensor(s"$linkName-link-quota"), time)
    val endpoint = ClusterLinkLeaderEndPoint(new LogContext(s"[link $linkName] "), time, sender, client, brokerConfig,
      linkConfig, tp => println(s"  $tp throttled"), partitionProvider, new ClusterLinkReplicaManager(new ReplicaManager),
      quota, brokerMetrics)

    val topicMetadata = endpoint.fetchTopicMetadata(topic)
    if (topicMetadata.errorCode != Errors.NONE.code) {
      println(s"Topic $topic on the source: ${Errors.forCode(topicMetadata.errorCode)}")
    } else {
      val epochs = topicMetadata.partitions.asScala.map(p => new TopicPartition(topic, p.partitionIndex) -> p.leaderEpoch).toMap
      println(s"Topic $topic on the source: id ${topicMetadata.topicId}, ${epochs.size} partition(s)")
      endpoint.fetchLatestOffsets(epochs.keySet).toSeq.sortBy(_._1.partition).foreach { case (tp, offset) =>
        println(s"  $tp latest offset ${offset.offset} (${Errors.forCode(offset.errorCode)})")
      }
      // This broker leads a mirror of each partition, so the endpoint may fetch into them.
      epochs.keys.foreach { tp =>
        val partition = new ClusterLinkPartition(tp, Seq(0), 1)
        partition.mirrorLeaderLogIfLocal = Some(new ClusterLinkMirrorLog)
        partitionProvider.addPartition(partition)
      }
      endpoint.buildFetch(epochs.map { case (tp, epoch) => tp -> PartitionFetchState(0L, epoch) }).foreach { request =>
        endpoint.fetch(request).toSeq.sortBy(_._1.partition).foreach { case (tp, data) =>
          FetchResponse.recordsOrFail(data).records.asScala.foreach { record =>
            println(s"  $tp offset ${record.offset}: ${Utils.utf8(record.value)}")
          }
        }
      }
    }

    endpoint.close()
    brokerMetrics.shutdown()
    linkManager.shutdown()
    metrics.close()
  }
}
