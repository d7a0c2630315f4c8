/*
 * Lets plain code issue HTTP requests synchronously from inside an httpBlocking function by
 * running each one as a Gatling HTTP action. send builds an action chain whose checks save status,
 * headers, body bytes and response time into the session, followed by a receiver action that turns
 * those attributes into a Response and completes a future. The calling thread blocks on that
 * future. The thread-local state from HttpBlocking supplies the scenario context and session, and
 * collects the summed response time and a success flag.
 */
package io.gatling.http.blocking

import java.io.IOException
import java.util.concurrent.CompletableFuture

import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

import io.gatling.commons.validation.SuccessWrapper
import io.gatling.core.Predef._
import io.gatling.core.action.Action
import io.gatling.core.check.{ identityPreparer, CheckBuilder, CheckMaterializer, FindExtractor }
import io.gatling.core.session.{ ExpressionSuccessWrapper, Session }
import io.gatling.http.Predef._
import io.gatling.http.blocking.action.HttpBlocking
import io.gatling.http.blocking.GatlingBlockingHttpClient._
import io.gatling.http.blocking.enterprise.Usage
import io.gatling.http.check.{ HttpCheck, HttpCheckMaterializer }
import io.gatling.http.check.HttpCheckScope.Header
import io.gatling.http.response.{ Response => GatlingResponse }

import com.typesafe.scalalogging.StrictLogging
import io.netty.handler.codec.http.HttpHeaders

object GatlingBlockingHttpClient {

  /**
   * Header names that repeat collapse to one key that keeps the value of the last entry, so two
   * Set-Cookie headers yield one.
   */
  private def toMap(h: HttpHeaders): Map[String, String] = h.entries.asScala.map(e => e.getKey -> e.getValue).toMap

  sealed trait HttpHeadersCheckType
  /**
   * Extracts every response header as one map so that headers.saveAs can store them in the
   * session.
   */
  private object HttpHeadersCheckBuilder
      extends CheckBuilder.Find.Default[HttpHeadersCheckType, GatlingResponse, Map[String, String]](
        new FindExtractor[GatlingResponse, Map[String, String]]("headers", response => Some(toMap(response.headers)).success).expressionSuccess,
        displayActualValue = true
      )

  private val headers: CheckBuilder.Find[HttpHeadersCheckType, GatlingResponse, Map[String, String]] = HttpHeadersCheckBuilder

  private object HttpHeadersCheckMaterializer {
    val Instance: CheckMaterializer[HttpHeadersCheckType, HttpCheck, GatlingResponse, GatlingResponse] =
      new HttpCheckMaterializer[HttpHeadersCheckType, GatlingResponse](Header, identityPreparer)
  }

  /**
   * Implicit so that saveAs on the headers check finds a materializer for HttpHeadersCheckType.
   */
  implicit val httpHeadersCheckMaterializer: CheckMaterializer[HttpHeadersCheckType, HttpCheck, GatlingResponse, GatlingResponse] =
    HttpHeadersCheckMaterializer.Instance

  // shared instance, so no stack trace is filled in
  private val GenericIOException: IOException = new IOException("Generic IO Exception") {
    override def fillInStackTrace(): Throwable = this
  }

  /**
   * Session keys written by the checks in send and read back by the receiver action, so both sides
   * must use these same names.
   */
  private val StatusCodeAttribute = "statusCode"

  private val ResponseHeadersAttribute = "responseHeaders"
  private val ResponseBytesAttribute = "responseBytes"
  private val ResponseTimeInMillisAttribute = "responseTimeInMillis"

  final class Request(
      val url: String,
      val queryParams: Map[String, String],
      val method: String,
      val headers: Map[String, String],
      val body: Array[Byte]
  )

  final class Response(
      val startTimestamp: Long,
      val endTimestamp: Long,
      val statusCode: Int,
      val headers: Map[String, String],
      val body: Array[Byte]
  )
}

final class GatlingBlockingHttpClient(requestNameStackDepth: Int) extends StrictLogging {
  require(requestNameStackDepth >= 1, "requestNameStackDepth must be >= 1")

  Usage.onInit(logger)

  // names the request after the method found requestNameStackDepth frames up the stack
  private def computeRequestName: String =
    // skip(n + 1) passes this method and send, so findFirst picks the n-th frame above send, where
    // frame 1 is send's caller. When the stack is shorter, the name falls back to "Request".
    StackWalker.getInstance(java.util.Collections.emptySet[StackWalker.Option], requestNameStackDepth)
      .walk(f => f.skip(requestNameStackDepth + 1).findFirst)
      .toScala.map(_.getMethodName).getOrElse("Request")

  @throws[IOException]
  def send(request: Request): Response = {
    // Must be called directly from send, because computeRequestName skips a fixed number of frames
    // above itself.
    val requestName = computeRequestName

    val state = HttpBlocking.tl.get
    require(
      state != null,
      "GatlingBlockingHttpClient#send cannot be called from outside a function passed to httpBlocking."
    )

    // completed by the receiver action once the request is done
    val f = new CompletableFuture[Response]

    // The end timestamp is this value plus Gatling's measured response time rather than a second
    // clock read, so a start of 1000 and 250 ms give 1250.
    val start = state.scenarioContext.coreComponents.clock.nowMillis

    val gatlingRequest: Action =
      http(requestName)
        .httpRequest(request.method, request.url)
        .queryParamMap(request.queryParams)
        .headers(request.headers)
        .body(ByteArrayBody(request.body))
        .check(
          status.saveAs(StatusCodeAttribute),
          headers.saveAs(ResponseHeadersAttribute),
          bodyBytes.saveAs(ResponseBytesAttribute),
          responseTimeInMillis.saveAs(ResponseTimeInMillisAttribute)
        )
        .build(
          state.scenarioContext,
          new Action {
            override def name: String = "blockingHttpReceiver"
            override def execute(session: Session): Unit =
              // A saved status code signals that the request produced a response; without it the
              // call fails.
              session(StatusCodeAttribute).asOption[Int] match {
                case Some(statusCode) =>
                  val responseTime = session(ResponseTimeInMillisAttribute).as[Int]
                  // Sums the response times of every send that shares this state.
                  state.cumulatedResponseTime += responseTime
                  val response = new Response(
                    start,
                    start + responseTime,
                    statusCode,
                    session(ResponseHeadersAttribute).as[Map[String, String]],
                    session(ResponseBytesAttribute).as[Array[Byte]]
                  )
                  f.complete(response)

                case _ =>
                  state.success = false
                  f.completeExceptionally(GenericIOException)
              }
          }
        )

    // Hands the session to the action chain; the receiver completes f once the response has been
    // checked.
    gatlingRequest ! state.session

    // Blocks the calling thread until the receiver completes f, and raises from get when f
    // completes exceptionally.
    f.get
  }
}
