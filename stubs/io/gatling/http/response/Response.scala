// Stand-in for part of Gatling.
package io.gatling.http.response

import io.netty.handler.codec.http.HttpHeaders

final class Response(val status: Int, val headers: HttpHeaders, val body: Array[Byte], val start: Long, val end: Long)
