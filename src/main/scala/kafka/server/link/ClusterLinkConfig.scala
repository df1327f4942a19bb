/*
 * A cluster link's config, parsed from the link's properties: the source cluster's bootstrap
 * servers, what the link's network client and fetch requests use, and the link's flags.
 */
package kafka.server.link

import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.common.config.ConfigDef.{Importance, Type}
import org.apache.kafka.common.config.{AbstractConfig, ConfigDef}
import org.apache.kafka.common.utils.Utils

import ClusterLinkConfig._

/**
 * Each property is checked against configDef when the object is built, so a missing
 * bootstrap.servers or a value of the wrong type makes construction throw a ConfigException; the
 * vals below are read once at that moment and never change afterwards.
 */
class ClusterLinkConfig(props: java.util.Map[_, _]) extends AbstractConfig(configDef, props) {

  /**
   * The bootstrap servers as configured for the link, before any override.
   */
  def bootstrapServersOriginal(): String = getString(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG)

  /**
   * Defaults to 30000 ms; ClusterLinkNetworkClient hands it to its NetworkClient, and
   * ClusterLinkAsyncSender uses the same value as the longest wait for a connection.
   */
  val requestTimeoutMs: Int = getInt(CommonClientConfigs.REQUEST_TIMEOUT_MS_CONFIG)
  /**
   * Defaults to 1048576 bytes and seeds ClusterLinkLeaderRequestBuilder.fetchResponseSize, the max
   * bytes of each fetch request.
   */
  val initialFetchResponseSize: Int = getInt(InitialFetchResponseSizeProp)
  /**
   * getInt returns a boxed java.lang.Integer; the default of -1 is below 0.
   */
  val linkFetcherFlowControl: Integer = getInt(LinkFetcherFlowControlProp)
  val clusterLinkTenantLinkQuotaHighPriority: Boolean = getBoolean(TenantLinkQuotaHighPriorityProp)
  val isCloudToCloudLink: Boolean = getBoolean(CloudToCloudLinkProp)
  val bootstrapOverrideEligibleForPublicPkcPortMigration: Boolean = getBoolean(EligibleForPublicPkcPortMigrationProp)
  val hasPublicPkcPortMigrated: Boolean = getBoolean(PublicPkcPortMigratedProp)
  val bootstrapOverrideEligibleForPublicPkcPortMigratingToIntranetBootstrap: Boolean =
    getBoolean(EligibleForPublicPkcIntranetBootstrapMigrationProp)
  val hasPublicPkcMigratedToIntranetBootstrap: Boolean = getBoolean(PublicPkcMigratedToIntranetBootstrapProp)

  /**
   * The first bootstrap host whose first DNS label starts with "pkc-" and that has no "internal"
   * label, such as pkc-123.us-west-2.aws.example.com.
   */
  def pkcBasedHostWithExternalListener: Option[String] =
    // Each comma-separated entry is trimmed and reduced to its host. For "a:9092,
    // pkc-1.internal.x:9092,pkc-2.east.x:9092" the second host is passed over and the result is
    // Some("pkc-2.east.x").
    bootstrapServersOriginal().split(",").map(s => Utils.getHost(s.trim)).find { host =>
      // Option guards against a null host from Utils.getHost on an entry it cannot parse. The
      // prefix test is case-sensitive, and "internal" must match a whole label, so a host such as
      // pkc-1.internal-x.y still qualifies.
      Option(host).map(_.split('.')).exists(labels => labels.head.startsWith("pkc-") && !labels.contains("internal"))
    }
}

object ClusterLinkConfig {
  /**
   * Each of these names is defined in configDef below, which gives its type and its default.
   */
  val InitialFetchResponseSizeProp = "link.fetcher.fetch.response.size"
  val LinkFetcherFlowControlProp = "link.fetcher.flow.control"
  val TenantLinkQuotaHighPriorityProp = "tenant.link.quota.high.priority"
  val CloudToCloudLinkProp = "cloud.to.cloud.link"
  val EligibleForPublicPkcPortMigrationProp = "bootstrap.override.eligible.for.public.pkc.port.migration"
  val PublicPkcPortMigratedProp = "public.pkc.port.migrated"
  val EligibleForPublicPkcIntranetBootstrapMigrationProp =
    "bootstrap.override.eligible.for.public.pkc.migrating.to.intranet.bootstrap"
  val PublicPkcMigratedToIntranetBootstrapProp = "public.pkc.migrated.to.intranet.bootstrap"

  /**
   * Only bootstrap.servers is defined without a default, which makes it the one required property.
   */
  val configDef: ConfigDef = new ConfigDef()
    .define(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, Type.STRING, Importance.HIGH,
      "host:port pairs of the source cluster, separated by commas")
    .define(CommonClientConfigs.REQUEST_TIMEOUT_MS_CONFIG, Type.INT, 30000, Importance.MEDIUM,
      "How long the link waits for a response from the source cluster")
    .define(InitialFetchResponseSizeProp, Type.INT, 1048576, Importance.MEDIUM,
      "Maximum bytes of a fetch response, until the fetcher changes it")
    .define(LinkFetcherFlowControlProp, Type.INT, -1, Importance.LOW,
      "Largest lag between log end offset and high watermark of a mirror partition that still fetches; " +
        "below 0 disables the lag check, and -2 also holds back under-replicated partitions")
    .define(TenantLinkQuotaHighPriorityProp, Type.BOOLEAN, false, Importance.LOW,
      "A high-priority link never backs off on its tenant link quota")
    .define(CloudToCloudLinkProp, Type.BOOLEAN, false, Importance.LOW,
      "Whether the source and destination are both cloud clusters")
    .define(EligibleForPublicPkcPortMigrationProp, Type.BOOLEAN, false, Importance.LOW,
      "Whether the bootstrap override may migrate the public pkc port")
    .define(PublicPkcPortMigratedProp, Type.BOOLEAN, false, Importance.LOW,
      "Whether the public pkc port migration is done")
    .define(EligibleForPublicPkcIntranetBootstrapMigrationProp, Type.BOOLEAN, false, Importance.LOW,
      "Whether the bootstrap override may migrate a public pkc to the intranet bootstrap")
    .define(PublicPkcMigratedToIntranetBootstrapProp, Type.BOOLEAN, false, Importance.LOW,
      "Whether the migration to the intranet bootstrap is done")
}
