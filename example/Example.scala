/*
 * Runs a small load test in one process: a local HTTP echo server, a scenario whose users each
 * send a GET and then a POST through GatlingBlockingHttpClient inside httpBlocking, and a driver
 * that injects users and waits for their sessions at a final action. main wires these together,
 * and the tests call run, scenario, get, post and startServer directly.
 */
package example

import java.net.InetSocketAddress
import java.net.http.HttpClient
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.LinkedBlockingQueue

import io.gatling.commons.util.DefaultClock
import io.gatling.commons.validation.SuccessWrapper
import io.gatling.core.Predef._
import io.gatling.core.action.Action
import io.gatling.core.action.builder.Executable
import io.gatling.core.actor.ActorSystem
import io.gatling.core.session.Session
import io.gatling.core.stats.StatsEngine
import io.gatling.core.structure._
import io.gatling.http.action.HttpComponents
import io.gatling.http.blocking.GatlingBlockingHttpClient
import io.gatling.http.blocking.GatlingBlockingHttpClient.{ Request, Response }
import io.gatling.http.blocking.Predef.httpBlocking

import com.sun.net.httpserver.HttpServer

// Plays the host. Arguments: the number of users (default 2), a base URL in place of the echo server.
object Example {
  def main(args: Array[String]): Unit = {
    val server = startServer()
    val baseUrl = args.lift(1).getOrElse(s"http://127.0.0.1:${server.getAddress.getPort}")
    // A first argument that is not an Int makes toInt throw, and the finally block still stops the
    // server.
    try run(args.headOption.fold(2)(_.toInt), new StatsEngine)(scenario(new GatlingBlockingHttpClient(1), baseUrl))
      .foreach(s => println(s"user ${s.userId}: ${if (s.failed) "KO" else "OK"}"))
    finally server.stop(0)
  }

  // Returns the sessions of users 1..users once all reach the scenario's end.
  def run(users: Int, statsEngine: StatsEngine)(scenario: Executable): Seq[Session] = {
    val actorSystem = new ActorSystem
    val ctx = new ScenarioContext(
      new CoreComponents(actorSystem, statsEngine, new DefaultClock),
      new ProtocolComponentsRegistry(new HttpComponents(HttpClient.newHttpClient))
    )
    val ended = new LinkedBlockingQueue[Session]
    // The last action queues each finished session for the caller thread, which waits on the
    // queue.
    val start = scenario.build(ctx, new Action {
      override val name = "end"
      override protected def execute(session: Session): Unit = ended.put(session)
    })
    (1 to users).foreach(userId => start ! Session(userId))
    // Blocks until exactly users sessions arrive, so a user that never reaches the end keeps this
    // call waiting; the ActorSystem is terminated even if take is interrupted.
    try Seq.fill(users)(ended.take()).sortBy(_.userId)
    finally actorSystem.terminate()
  }

  def scenario(client: GatlingBlockingHttpClient, baseUrl: String): Executable =
    httpBlocking("example") { session =>
      val responses = List(get(client, baseUrl), post(client, baseUrl))
      responses.foreach(r => println(s"${r.statusCode} ${r.headers} ${new String(r.body, UTF_8)} ${r.startTimestamp}-${r.endTimestamp}"))
      // Stores both responses under "responses", which the tests read back as List[Response].
      session.set("responses", responses).success
    }

  def get(client: GatlingBlockingHttpClient, baseUrl: String): Response =
    client.send(new Request(s"$baseUrl/items", Map("id" -> "42"), "GET", Map("X-Echo" -> "hi"), Array.emptyByteArray))

  def post(client: GatlingBlockingHttpClient, baseUrl: String): Response =
    client.send(new Request(s"$baseUrl/items", Map.empty, "POST", Map.empty, "new item".getBytes(UTF_8)))

  // Answers with the request's method, path, query and body, and echoes its X-Echo header.
  def startServer(): HttpServer = {
    // Port 0 lets the OS pick a free port.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => {
      val uri = exchange.getRequestURI
      // For the POST without a query, getQuery is null and prints as "null", giving "POST /items
      // null new item"; the prefix also keeps the length above 0, which HttpServer would take to
      // mean a chunked response.
      val body = s"${exchange.getRequestMethod} ${uri.getPath} ${uri.getQuery} ".getBytes(UTF_8) ++ exchange.getRequestBody.readAllBytes
      Option(exchange.getRequestHeaders.getFirst("X-Echo")).foreach(exchange.getResponseHeaders.set("X-Echo", _))
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    server
  }
}
