// Stand-in for part of Gatling: ! runs the action on the caller's thread.
package io.gatling.core.action

import io.gatling.commons.util.Clock
import io.gatling.core.session.Session
import io.gatling.core.stats.StatsEngine

trait Action {
  def name: String
  def !(session: Session): Unit = execute(session)
  protected def execute(session: Session): Unit
}

trait ExitableAction extends Action {
  def statsEngine: StatsEngine
  def clock: Clock
  def next: Action
}
