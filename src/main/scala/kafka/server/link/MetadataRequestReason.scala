/*
 * Why the link fetcher manager asks the source cluster for metadata; each reason gets its own
 * fetcher-manager-metadata-request sensor, tagged with its reason string.
 */
package kafka.server.link

sealed trait MetadataRequestReason

object MetadataRequestReason {
  case object PartitionsAdded extends MetadataRequestReason
  case object FetchError extends MetadataRequestReason
  case object PeriodicRefresh extends MetadataRequestReason

  val allReasons: Seq[MetadataRequestReason] = Seq(PartitionsAdded, FetchError, PeriodicRefresh)

  /**
   * The tag value, such as "partitions-added".
   */
  def toReasonString(reason: MetadataRequestReason): String = reason match {
    case PartitionsAdded => "partitions-added"
    case FetchError => "fetch-error"
    case PeriodicRefresh => "periodic-refresh"
  }
}
