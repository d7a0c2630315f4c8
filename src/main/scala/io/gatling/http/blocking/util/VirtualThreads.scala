/*
 * When debug logging is on, starts one JFR stream that logs virtual thread pinning events with
 * stack traces, and closes it after ten events or when the actor system terminates.
 */
package io.gatling.http.blocking.util

import java.util.concurrent.atomic.{ AtomicBoolean, AtomicInteger }

import io.gatling.core.actor.ActorSystem

import com.typesafe.scalalogging.StrictLogging
import jdk.jfr.consumer.RecordingStream

object VirtualThreads extends StrictLogging {
  private val VirtualThreadPinnedJfrEvent = "jdk.VirtualThreadPinned"
  private val logVirtualThreadPinnedJfrEventsInitialized = new AtomicBoolean()

  private var loggingActive = true
  private val maxLoggedEventLimiter = new AtomicInteger(10)

  def logVirtualThreadPinnedJfrEvents(actorSystem: ActorSystem): Unit = {
    // compareAndSet lets only the first call start a stream. If debug is off, the flag stays
    // false, so a later call can still start one.
    if (logger.underlying.isDebugEnabled && logVirtualThreadPinnedJfrEventsInitialized.compareAndSet(false, true)) {

      try {
        val eventStream = new RecordingStream()
        eventStream.enable(VirtualThreadPinnedJfrEvent).withStackTrace()
        eventStream.onEvent(
          VirtualThreadPinnedJfrEvent,
          { event =>
            if (loggingActive) {
              // getAndDecrement returns 10 down to 1 for the first ten events, so exactly ten are
              // logged and the eleventh closes the stream.
              if (maxLoggedEventLimiter.getAndDecrement() > 0) {
                logger.warn(s" Virtual thread pin detected (synchronized or native code): $event")
              } else {
                loggingActive = false
                eventStream.close()
              }
            }
          }
        )

        eventStream.startAsync()

        actorSystem.registerOnTermination {
          eventStream.close()
        }
      } catch {
        // The flag stays set after this failure, so later calls do not try again.
        case e: IllegalStateException =>
          logger.warn("Can't load JFR, won't be able to detect Virtual Threads pinning", e)
      }
    }
  }
}
