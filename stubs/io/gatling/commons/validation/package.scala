// Stand-in for part of Gatling.
package io.gatling.commons

import scala.util.control.NonFatal

package object validation {
  implicit final class SuccessWrapper[T](val value: T) extends AnyVal {
    def success: Validation[T] = Success(value)
  }

  /**
   * Unlike Gatling's, this takes no error mapper and reports the exception's toString.
   */
  def safely[T]()(f: => Validation[T]): Validation[T] =
    try f
    catch { case NonFatal(e) => Failure(e.toString) }
}

package validation {
  sealed trait Validation[+T] {
    def flatMap[A](f: T => Validation[A]): Validation[A] =
      this match {
        case Success(value) => f(value)
        case failure: Failure => failure
      }
  }

  final case class Success[+T](value: T) extends Validation[T]
  final case class Failure(message: String) extends Validation[Nothing]
}
