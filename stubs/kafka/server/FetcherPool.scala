/*
 * Stand-in for the host broker's link fetcher pools.
 */
package kafka.server

sealed abstract class FetcherPool(val name: String)

object FetcherPool {
  case object Default extends FetcherPool("default")
  case object Dedicated extends FetcherPool("dedicated")

  val values: Seq[FetcherPool] = Seq(Default, Dedicated)
}
