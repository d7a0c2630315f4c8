/*
 * Checks that each pin of a virtual thread is logged. An httpBlocking function first touches two
 * objects whose initialisers sleep, and stderr, captured with debug logging on for
 * io.gatling.http.blocking, must contain "pin detected" exactly twice.
 */
package io.gatling.http.blocking.util

import java.io.{ ByteArrayOutputStream, PrintStream }

import io.gatling.commons.validation.SuccessWrapper
import io.gatling.core.Predef._
import io.gatling.core.stats.StatsEngine
import io.gatling.http.blocking.Predef.httpBlocking

import example.Example
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// blocking in a class initialiser pins a virtual thread
object FirstPin { Thread.sleep(100) }
object SecondPin { Thread.sleep(100) }

final class VirtualThreadsTest {
  @Test def eachPinIsLogged(): Unit = {
    System.setProperty("org.slf4j.simpleLogger.log.io.gatling.http.blocking", "debug")
    val err = new ByteArrayOutputStream
    System.setErr(new PrintStream(err, true))
    // JFR hands events over in batches about a second apart
    Example.run(1, new StatsEngine)(httpBlocking("pins") { session =>
      // Initialisers run only on first access, so each object can pin at most once per JVM.
      FirstPin
      Thread.sleep(2500)
      SecondPin
      Thread.sleep(2500)
      session.success
    })
    assertEquals(2, "pin detected".r.findAllIn(err.toString).size)
  }
}
