// Stand-in for part of Gatling.
package io.gatling.http.check

import io.gatling.commons.validation.Validation
import io.gatling.core.check.{ CheckMaterializer, Preparer }
import io.gatling.core.session.Session
import io.gatling.http.response.Response

sealed trait HttpCheckScope

object HttpCheckScope {
  case object Header extends HttpCheckScope
  case object Body extends HttpCheckScope
}

final class HttpCheck(val check: (Response, Session) => Validation[Session])

// The stand-in reads the whole response before any check, so the scope changes nothing here.
class HttpCheckMaterializer[T, P](scope: HttpCheckScope, preparer: Preparer[Response, P])
    extends CheckMaterializer[T, HttpCheck, Response, P](preparer) {
  override protected def specialize(check: (Response, Session) => Validation[Session]) = new HttpCheck(check)
}
