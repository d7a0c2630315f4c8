// Stand-in for part of Gatling.
package io.gatling.core

import scala.language.implicitConversions

import io.gatling.commons.validation.Success
import io.gatling.core.action.Action
import io.gatling.core.action.builder.Executable
import io.gatling.core.session.{ Expression, ExpressionSuccessWrapper, GroupBlock }
import io.gatling.core.structure.ScenarioContext

object Predef {
  type Session = session.Session

  /**
   * This always gives a constant expression; Gatling's conversion instead compiles Expression
   * Language placeholders in the string.
   */
  implicit def stringToExpression(s: String): Expression[String] = s.expressionSuccess

  def group(name: Expression[String])(executable: Executable): Executable =
    (ctx: ScenarioContext, next: Action) => {
      val clock = ctx.coreComponents.clock
      val exit = action("groupExit") { session =>
        val group = session.blocks.head
        ctx.coreComponents.statsEngine.logGroupEnd(session.groups, group.failed, group.cumulatedResponseTime, clock.nowMillis - group.start)
        next ! session.copy(blocks = session.blocks.tail)
      }
      val inner = executable.build(ctx, exit)
      action("groupEnter") { session =>
        name(session) match {
          case Success(groupName) => inner ! session.copy(blocks = GroupBlock(groupName, clock.nowMillis) :: session.blocks)
          case _                  => next ! session.markAsFailed
        }
      }
    }

  private def action(actionName: String)(f: Session => Unit): Action =
    new Action {
      override val name = actionName
      override protected def execute(session: Session): Unit = f(session)
    }
}
