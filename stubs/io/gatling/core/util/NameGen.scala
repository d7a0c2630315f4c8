// Stand-in for part of Gatling.
package io.gatling.core.util

import java.util.concurrent.atomic.AtomicLong

trait NameGen {
  def genName(base: String): String = s"$base-${NameGen.counter.incrementAndGet}"
}

object NameGen {
  private val counter = new AtomicLong
}
