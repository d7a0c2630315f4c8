// Stand-in for part of Gatling.
package io.gatling.commons.util

trait Clock {
  def nowMillis: Long
}

final class DefaultClock extends Clock {
  override def nowMillis: Long = System.currentTimeMillis
}
