// Stand-in for part of Gatling.
package io.gatling.core.structure

import scala.reflect.ClassTag

import io.gatling.commons.util.Clock
import io.gatling.core.actor.ActorSystem
import io.gatling.core.stats.StatsEngine

final class CoreComponents(val actorSystem: ActorSystem, val statsEngine: StatsEngine, val clock: Clock)

final class ProtocolComponentsRegistry(components: AnyRef*) {
  /**
   * Unlike Gatling's lookup by protocol key, takes the first T; none throws.
   */
  def get[T: ClassTag]: T = components.collectFirst { case c: T => c }.get
}

final class ScenarioContext(val coreComponents: CoreComponents, val protocolComponentsRegistry: ProtocolComponentsRegistry)
