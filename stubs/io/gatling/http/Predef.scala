// Stand-in for part of Gatling: requests go out through the JDK's HttpClient.
package io.gatling.http

import java.net.URI
import java.net.URLEncoder.encode
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.nio.charset.StandardCharsets.UTF_8

import scala.language.implicitConversions

import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.check.{ identityPreparer, CheckBuilder, CheckMaterializer, FindExtractor }
import io.gatling.core.session.{ ExpressionSuccessWrapper, Session }
import io.gatling.core.structure.ScenarioContext
import io.gatling.http.action.HttpActionBuilder
import io.gatling.http.check.{ HttpCheck, HttpCheckMaterializer, HttpCheckScope }
import io.gatling.http.response.Response

import io.netty.handler.codec.http.DefaultHttpHeaders

object Predef {
  final class Http(requestName: String) {
    def httpRequest(method: String, url: String): HttpRequestBuilder = HttpRequestBuilder(requestName, method, url)
  }

  def http(requestName: String): Http = new Http(requestName)

  final case class ByteArrayBody(bytes: Array[Byte])

  final case class HttpRequestBuilder(
      requestName: String,
      method: String,
      url: String,
      query: Map[String, String] = Map.empty,
      headerMap: Map[String, String] = Map.empty,
      requestBody: Array[Byte] = Array.emptyByteArray,
      checks: Seq[HttpCheck] = Nil
  ) extends HttpActionBuilder {
    def queryParamMap(map: Map[String, String]): HttpRequestBuilder = copy(query = query ++ map)
    def headers(map: Map[String, String]): HttpRequestBuilder = copy(headerMap = headerMap ++ map)
    def body(body: ByteArrayBody): HttpRequestBuilder = copy(requestBody = body.bytes)
    def check(more: HttpCheck*): HttpRequestBuilder = copy(checks = checks ++ more)

    override def build(ctx: ScenarioContext, next: Action): Action = {
      val client = lookUpHttpComponents(ctx.protocolComponentsRegistry).client
      val clock = ctx.coreComponents.clock
      new Action {
        override val name = requestName
        override protected def execute(session: Session): Unit = {
          val queryString = query.map { case (k, v) => encode(k, UTF_8) + "=" + encode(v, UTF_8) }.mkString("?", "&", "")
          val request = HttpRequest.newBuilder(URI.create(if (query.isEmpty) url else url + queryString))
          request.method(method, BodyPublishers.ofByteArray(requestBody))
          headerMap.foreach { case (k, v) => request.header(k, v) }
          val start = clock.nowMillis
          client.sendAsync(request.build, BodyHandlers.ofByteArray).whenComplete { (r, error) =>
            val end = clock.nowMillis
            val checked =
              if (error != null) Failure(error.toString)
              else {
                val headers = new DefaultHttpHeaders
                r.headers.map.forEach((k, vs) => headers.add(k, vs))
                val response = new Response(r.statusCode, headers, r.body, start, end)
                // Only the given checks run, each on the session the previous one returned,
                // stopping at the first Failure. Gatling adds a default status check when none is
                // given, but here a 500 response with no checks ends OK.
                checks.foldLeft(session.success)((s, c) => s.flatMap(c.check(response, _)))
              }
            ctx.coreComponents.statsEngine.logResponse(session.groups, requestName, start, end, Some(checked).collect { case Failure(m) => m })
            next ! (checked match {
              case Success(checkedSession) => checkedSession
              case _                       => session.markAsFailed
            })
          }
        }
      }
    }
  }

  sealed trait ResponseCheckType

  private def find[X](name: String)(f: Response => X): CheckBuilder.Find[ResponseCheckType, Response, X] =
    new CheckBuilder.Find.Default(new FindExtractor[Response, X](name, r => Some(f(r)).success).expressionSuccess, displayActualValue = true)

  val status = find("status")(_.status)
  val bodyBytes = find("bodyBytes")(_.body)
  val responseTimeInMillis = find("responseTimeInMillis")(r => (r.end - r.start).toInt)

  implicit val responseCheckMaterializer: CheckMaterializer[ResponseCheckType, HttpCheck, Response, Response] =
    new HttpCheckMaterializer(HttpCheckScope.Body, identityPreparer)

  implicit def toHttpCheck[T, P](builder: CheckBuilder[T, P])(implicit materializer: CheckMaterializer[T, HttpCheck, Response, P]): HttpCheck =
    materializer.materialize(builder)
}
