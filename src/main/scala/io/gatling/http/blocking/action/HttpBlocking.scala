/*
 * Runs a user-supplied session function on a new virtual thread for each user, then sends the
 * resulting session to the next action along with group timings. The companion's thread-local
 * State lets code running on that thread clear the success flag and add response time, and both
 * are read after the function returns.
 */
package io.gatling.http.blocking.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation.{ safely, Success }
import io.gatling.core.action.{Action, ExitableAction}
import io.gatling.core.actor.ActorSystem
import io.gatling.core.session.{Expression, Session}
import io.gatling.core.stats.StatsEngine
import io.gatling.core.structure.ScenarioContext
import io.gatling.core.util.NameGen
import io.gatling.http.blocking.enterprise.Usage
import io.gatling.http.blocking.util.VirtualThreads

private[blocking] object HttpBlocking {
  final class State(
      val session: Session,
      val scenarioContext: ScenarioContext,
      var success: Boolean,
      var cumulatedResponseTime: Long
  )

  // per virtual thread state of the blocking block being executed
  val tl = new ThreadLocal[State]
}

private[blocking] final class HttpBlocking(
    f: Expression[Session],
    scenarioContext: ScenarioContext,
    actorSystem: ActorSystem,
    override val statsEngine: StatsEngine,
    override val clock: Clock,
    override val next: Action
) extends ExitableAction
    with NameGen {

  override val name: String = genName("blocking")

  VirtualThreads.logVirtualThreadPinnedJfrEvents(actorSystem)

  override protected def execute(session: Session): Unit = {
    Usage.onNewUser(session.userId)
    Thread
      .ofVirtual()
      .start(() => {
        // The state is set before f runs, so code on this thread can reach it through tl; it
        // starts as success with 0 ms.
        val state = new HttpBlocking.State(session, scenarioContext, success = true, 0)
        HttpBlocking.tl.set(state)
        val startTimestamp = clock.nowMillis
        // safely turns a thrown exception into a failure, so both cases mark the original session
        // as failed.
        val sessionWithUpdatedStatus = safely()(f(session)) match {
          case Success(newSession) =>
            // A successful result is dropped if the block cleared the flag, and the input session
            // is failed instead.
            if (state.success) newSession
            else session.markAsFailed

          case _ =>
            session.markAsFailed
        }
        // The group end is the start plus the summed response times, not wall time: a start of
        // 1000 with 250 ms summed logs 1000 to 1250.
        next ! sessionWithUpdatedStatus.logGroupRequestTimings(startTimestamp, startTimestamp + state.cumulatedResponseTime)
      })
  }
}
