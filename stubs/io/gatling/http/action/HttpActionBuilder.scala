// Stand-in for part of Gatling.
package io.gatling.http.action

import java.net.http.HttpClient

import io.gatling.core.action.builder.Executable
import io.gatling.core.structure.ProtocolComponentsRegistry

/**
 * Wraps a JDK HttpClient, unlike Gatling, whose components hold its own engine.
 */
final class HttpComponents(val client: HttpClient)

abstract class HttpActionBuilder extends Executable {
  def lookUpHttpComponents(registry: ProtocolComponentsRegistry): HttpComponents = registry.get[HttpComponents]
}
