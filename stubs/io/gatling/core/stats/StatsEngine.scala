// Stand-in for part of Gatling: prints a line a request and a group; a subclass may record them.
package io.gatling.core.stats

class StatsEngine {
  def logResponse(groups: List[String], requestName: String, start: Long, end: Long, failure: Option[String]): Unit =
    println(s"request ${(groups :+ requestName).mkString("/")}: ${failure.fold("OK")("KO " + _)} in ${end - start} ms")

  def logGroupEnd(groups: List[String], failed: Boolean, cumulatedResponseTime: Long, duration: Long): Unit =
    println(s"group ${groups.mkString("/")}: ${if (failed) "KO" else "OK"}, response time $cumulatedResponseTime ms, duration $duration ms")
}
