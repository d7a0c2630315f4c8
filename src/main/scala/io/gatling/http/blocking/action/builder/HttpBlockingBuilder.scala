/*
 * Builds the blocking action for a scenario by taking the actor system, stats engine and clock
 * from the context's core components.
 */
package io.gatling.http.blocking.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.{Expression, Session}
import io.gatling.core.structure.ScenarioContext
import io.gatling.http.action.HttpActionBuilder
import io.gatling.http.blocking.action.HttpBlocking

import com.typesafe.scalalogging.StrictLogging

private[blocking] final class HttpBlockingBuilder(sessionFunction: Expression[Session]) extends HttpActionBuilder with StrictLogging {

  override def build(ctx: ScenarioContext, next: Action): Action = {
    import ctx._
    lookUpHttpComponents(ctx.protocolComponentsRegistry)
    // The same function is shared by every user who runs this action.
    new HttpBlocking(sessionFunction, ctx, coreComponents.actorSystem, coreComponents.statsEngine, coreComponents.clock, next)
  }
}
