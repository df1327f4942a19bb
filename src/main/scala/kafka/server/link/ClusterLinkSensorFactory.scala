/*
 * Builds the cluster-link sensors on a kafka-clients Metrics registry, every metric in
 * ClusterLinkMetrics.metricsGroup with the factory's tags plus the tags of the call.
 */
package kafka.server.link

import org.apache.kafka.common.MetricName
import org.apache.kafka.common.metrics.stats.Percentiles.BucketSizing
import org.apache.kafka.common.metrics.stats.{Avg, CumulativeCount, Max, Meter, Percentile, Percentiles}
import org.apache.kafka.common.metrics.{MetricConfig, Metrics, Sensor}

import scala.jdk.CollectionConverters._

/**
 * The two leading Options of each method are the sensor's MetricConfig and parent sensor; None
 * leaves the library defaults.
 */
class ClusterLinkSensorFactory(metrics: Metrics, tags: Map[String, String]) {

  /**
   * Sensors that share a metric name differ by their tags, so the tags are part of the sensor name;
   * the same name would hand back the same sensor. addStats gets the sensor and a maker of its
   * metric names from a suffix and a description.
   */
  private def sensor(config: Option[MetricConfig], parent: Option[Sensor], name: String, sensorTags: Map[String, String])
                    (addStats: (Sensor, (String, String) => MetricName) => Unit): Sensor = {
    val allTags = tags ++ sensorTags
    val sensorName = (name +: allTags.toSeq.sorted.map { case (k, v) => s"$k=$v" }).mkString(":")
    val sensor = metrics.sensor(sensorName, config.orNull, parent.toSeq: _*)
    addStats(sensor, (suffix, description) =>
      metrics.metricName(name + suffix, ClusterLinkMetrics.metricsGroup, description, allTags.asJava))
    sensor
  }

  def createSensorForTotalAndRateMetrics(config: Option[MetricConfig], parent: Option[Sensor], name: String,
                                         description: String, tags: Map[String, String] = Map.empty): Sensor =
    sensor(config, parent, name, tags) { (sensor, metricName) =>
      sensor.add(new Meter(metricName("-rate", s"The rate of $description"),
        metricName("-total", s"The total number of $description")))
    }

  def createCountSensor(config: Option[MetricConfig], parent: Option[Sensor], name: String,
                        description: String, tags: Map[String, String] = Map.empty): Sensor =
    sensor(config, parent, name, tags) { (sensor, metricName) =>
      sensor.add(metricName("-count", description), new CumulativeCount())
    }

  def createSensorForMaxAndAvgMetrics(config: Option[MetricConfig], parent: Option[Sensor], name: String,
                                      description: String, tags: Map[String, String] = Map.empty): Sensor =
    sensor(config, parent, name, tags) { (sensor, metricName) =>
      sensor.add(metricName("-max", s"The maximum $description"), new Max())
      sensor.add(metricName("-avg", s"The average $description"), new Avg())
    }

  /**
   * The 50th and 99th percentiles of the recorded values, over a histogram from 0 to maxValue.
   */
  def createSensorForPercentileMetrics(config: Option[MetricConfig], parent: Option[Sensor], name: String,
                                       description: String, tags: Map[String, String] = Map.empty,
                                       maxValue: Double): Sensor =
    sensor(config, parent, name, tags) { (sensor, metricName) =>
      sensor.add(new Percentiles(1000, maxValue, BucketSizing.LINEAR,
        new Percentile(metricName("-p50", s"The median $description"), 50),
        new Percentile(metricName("-p99", s"The 99th percentile $description"), 99)))
    }
}
