/*
 * Exposes httpBlocking, which runs an HttpBlockingBuilder for the given session function inside a
 * group with the given name.
 */
package io.gatling.http.blocking

import io.gatling.core.action.builder.Executable
import io.gatling.core.session.Expression
import io.gatling.http.blocking.action.builder.HttpBlockingBuilder
import io.gatling.core.Predef.group
import io.gatling.core.Predef.Session

object Predef {

  def httpBlocking(name: Expression[String])(f: Expression[Session]): Executable = group(name)(new HttpBlockingBuilder(f))
}
