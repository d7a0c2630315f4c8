package io.gatling.http.blocking

import java.nio.charset.StandardCharsets.UTF_8

import io.gatling.core.stats.StatsEngine
import io.gatling.http.blocking.GatlingBlockingHttpClient.Response

import example.Example
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

final class GatlingBlockingHttpClientTest {

  @Test def sendReturnsEachResponseInsideHttpBlocking(): Unit = {
    val server = Example.startServer()
    try {
      val baseUrl = s"http://127.0.0.1:${server.getAddress.getPort}"
      val sessions = Example.run(2, new StatsEngine)(Example.scenario(new GatlingBlockingHttpClient(1), baseUrl))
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
    } finally server.stop(0)
  }
}
