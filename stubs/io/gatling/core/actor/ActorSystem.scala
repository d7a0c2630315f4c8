// Stand-in for part of Gatling: only the termination hooks.
package io.gatling.core.actor

import java.util.concurrent.ConcurrentLinkedQueue

final class ActorSystem {
  private val onTermination = new ConcurrentLinkedQueue[() => Unit]

  def registerOnTermination(f: => Unit): Unit = onTermination.add(() => f)

  def terminate(): Unit = Iterator.continually(onTermination.poll()).takeWhile(_ != null).foreach(_())
}
