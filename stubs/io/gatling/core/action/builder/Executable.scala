// Stand-in for part of Gatling.
package io.gatling.core.action.builder

import io.gatling.core.action.Action
import io.gatling.core.structure.ScenarioContext

trait Executable {
  def build(ctx: ScenarioContext, next: Action): Action
}
