/*
 * Runs GatlingBlockingHttpClient and httpBlocking end to end through Example.run against Example's
 * echo server. A StatsEngine subclass records the logged request names, and each group end's
 * failure flag and cumulated response time, which the assertions compare. The cases cover
 * responses and timings, stack-based request names, failed connections, failing functions, use
 * outside httpBlocking and a six-user child JVM.
 */
package io.gatling.http.blocking

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentLinkedQueue

import scala.jdk.CollectionConverters._
import scala.util.Try

import io.gatling.commons.validation.{ Failure, SuccessWrapper }
import io.gatling.core.Predef._
import io.gatling.core.stats.StatsEngine
import io.gatling.http.blocking.GatlingBlockingHttpClient.Response
import io.gatling.http.blocking.Predef.httpBlocking

import example.Example
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

final class GatlingBlockingHttpClientTest {
  /**
   * JUnit 5 makes a new instance per test method by default, so each test starts with empty
   * queues.
   */
  private val requests = new ConcurrentLinkedQueue[String]
  private val groupEnds = new ConcurrentLinkedQueue[(Boolean, Long)]
  private val stats = new StatsEngine {
    override def logResponse(groups: List[String], requestName: String, start: Long, end: Long, failure: Option[String]): Unit =
      requests.add(requestName)
    override def logGroupEnd(groups: List[String], failed: Boolean, cumulatedResponseTime: Long, duration: Long): Unit =
      groupEnds.add(failed -> cumulatedResponseTime)
  }

  /**
   * Gives the test a fresh echo server on a free port and stops it even if an assertion throws.
   */
  private def withServer(f: String => Unit): Unit = {
    val server = Example.startServer()
    try f(s"http://127.0.0.1:${server.getAddress.getPort}")
    finally server.stop(0)
  }

  @Test def sendReturnsEachResponseInsideHttpBlocking(): Unit = withServer { baseUrl =>
    val sessions = Example.run(2, stats)(Example.scenario(new GatlingBlockingHttpClient(1), baseUrl))
    assertEquals(List(1L, 2L), sessions.map(_.userId))
    sessions.foreach { session =>
      assertFalse(session.failed)
      val List(get, post) = session("responses").as[List[Response]]
      assertEquals(List(200, 200), List(get.statusCode, post.statusCode))
      assertEquals("GET /items id=42 ", new String(get.body, UTF_8))
      assertEquals("POST /items null new item", new String(post.body, UTF_8))
      assertEquals(Some("hi"), get.headers.get("x-echo"))
      assertTrue(get.endTimestamp >= get.startTimestamp && post.endTimestamp >= post.startTimestamp)
    }
    // each group's response time is the sum of its sends'
    val responseTimes = sessions.map(_("responses").as[List[Response]].map(r => r.endTimestamp - r.startTimestamp).sum)
    // Both sides are sorted because the two users may end their groups in either order.
    assertEquals(responseTimes.map(false -> _).sorted, groupEnds.asScala.toList.sorted)
  }

  @Test def requestIsNamedAfterTheMethodDepthFramesAboveSend(): Unit = withServer { baseUrl =>
    Example.run(1, stats)(httpBlocking("names") { session =>
      Example.get(new GatlingBlockingHttpClient(1), baseUrl)
      Example.get(new GatlingBlockingHttpClient(1000), baseUrl)
      session.success
    })
    // Depth 1 names the request after Example.get, which calls send; the test expects depth 1000
    // to give "Request".
    assertEquals(List("get", "Request"), requests.asScala.toList)
    assertThrows(classOf[IllegalArgumentException], () => new GatlingBlockingHttpClient(0))
  }

  @Test def sendWithoutResponseThrowsAndTheUserEndsKo(): Unit = {
    var sent: Try[Response] = null
    val List(session) = Example.run(1, stats)(httpBlocking("closed") { session =>
      // Port 1 is expected to refuse the connection, so send throws; Try keeps the exception for
      // the assertion.
      sent = Try(Example.get(new GatlingBlockingHttpClient(1), "http://127.0.0.1:1"))
      session.success
    })
    assertTrue(sent.isFailure && session.failed)
    assertEquals(List(true -> 0L), groupEnds.asScala.toList)
  }

  @Test def failingFunctionEndsTheUserKoAndGoesOn(): Unit = {
    val sessions = Example.run(2, stats)(httpBlocking("failing") { session =>
      // Both a thrown exception and a returned Failure must end the user KO and still reach the
      // end action, or run would block.
      if (session.userId == 1) throw new IllegalStateException else Failure("failed")
    })
    assertEquals(List(true, true), sessions.map(_.failed))
  }

  @Test def sendOutsideHttpBlockingIsRefused(): Unit = {
    val refused = assertThrows(classOf[IllegalArgumentException], () => Example.post(new GatlingBlockingHttpClient(1), "http://127.0.0.1:1"))
    assertEquals(
      "requirement failed: GatlingBlockingHttpClient#send cannot be called from outside a function passed to httpBlocking.",
      refused.getMessage
    )
  }

  @Test def sixthUserEndsTheJvm(): Unit = {
    val java = ProcessHandle.current.info.command.get
    // Runs Example.main with six users in a child JVM on this classpath and expects exit status 1.
    val child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "example.Example", "6").inheritIO.start()
    assertEquals(1, child.waitFor())
  }
}
