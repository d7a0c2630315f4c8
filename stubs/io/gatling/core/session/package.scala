// Stand-in for part of Gatling.
package io.gatling.core

import io.gatling.commons.validation._

package object session {
  type Expression[T] = Session => Validation[T]

  implicit final class ExpressionSuccessWrapper[T](val value: T) extends AnyVal {
    def expressionSuccess: Expression[T] = _ => value.success
  }
}
