// Stand-in for part of Gatling: a check finds a value in a prepared response and saves it.
package io.gatling.core

import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }

package object check {
  type Preparer[R, P] = R => Validation[P]

  def identityPreparer[T]: Preparer[T, T] = _.success
}

package check {
  final class FindExtractor[P, X](val name: String, val extract: P => Validation[Option[X]])

  final class CheckBuilder[T, P](val check: (P, Session) => Validation[Session])

  object CheckBuilder {
    trait Find[T, P, X] {
      def saveAs(key: String): CheckBuilder[T, P]
    }

    object Find {
      /**
       * displayActualValue is ignored here; in Gatling it decides whether a failed check's message
       * shows the actual value.
       */
      class Default[T, P, X](extractor: Expression[FindExtractor[P, X]], displayActualValue: Boolean) extends Find[T, P, X] {
        override def saveAs(key: String): CheckBuilder[T, P] =
          new CheckBuilder((prepared, session) =>
            extractor(session).flatMap(e =>
              e.extract(prepared).flatMap {
                case Some(value) => session.set(key, value).success
                case None        => Failure(s"${e.name}: found nothing")
              }
            )
          )
      }
    }
  }

  abstract class CheckMaterializer[T, C, R, P](preparer: Preparer[R, P]) {
    protected def specialize(check: (R, Session) => Validation[Session]): C

    def materialize(builder: CheckBuilder[T, P]): C =
      specialize((response, session) => preparer(response).flatMap(builder.check(_, session)))
  }
}
