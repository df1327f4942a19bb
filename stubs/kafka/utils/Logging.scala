/*
 * Stand-in for the host broker's Logging mixin, over SLF4J.
 */
package kafka.utils

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)

  def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msg)

  def warn(msg: => String, e: => Throwable): Unit = logger.warn(msg, e)
}
