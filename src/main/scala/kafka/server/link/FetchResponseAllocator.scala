/*
 * The fetch response bytes that a fetcher pool has allocated to its fetchers, by tenant.
 */
package kafka.server.link

import java.util.concurrent.atomic.AtomicLong
import scala.collection.mutable

/**
 * isMultiTenant says whether the per-tenant minimum and maximum are reported.
 */
class FetchResponseAllocator(val isMultiTenant: Boolean) {

  val totalAllocated = new AtomicLong(0)
  private val allocatedByTenant = mutable.Map[String, Long]()

  def allocate(tenant: String, bytes: Long): Unit = synchronized {
    allocatedByTenant(tenant) = allocatedByTenant.getOrElse(tenant, 0L) + bytes
    totalAllocated.addAndGet(bytes)
  }

  /**
   * A tenant whose allocation drops to zero no longer counts for the minimum.
   */
  def release(tenant: String, bytes: Long): Unit = synchronized {
    val remaining = allocatedByTenant.getOrElse(tenant, 0L) - bytes
    if (remaining > 0) allocatedByTenant(tenant) = remaining else allocatedByTenant.remove(tenant)
    totalAllocated.addAndGet(-bytes)
  }

  def minAllocatedForTenant: Long = synchronized { allocatedByTenant.values.minOption.getOrElse(0L) }

  def maxAllocatedForTenant: Long = synchronized { allocatedByTenant.values.maxOption.getOrElse(0L) }
}
