/*
 * Caps usage: distinct user ids go into a set guarded by the object's lock, and the process exits
 * on the sixth distinct user. The first user starts a daemon timer that exits the process five
 * minutes later.
 */
package io.gatling.http.blocking.enterprise

import java.util.{ HashSet => JHashSet, Timer, TimerTask }

import com.typesafe.scalalogging.Logger

object Usage {

  def onInit(logger: Logger): Unit =
    logger.warn(
      "GATLING HTTP BLOCKING TRIAL VERSION: HTTP BLOCKING usage is limited, test will shut down when exceeding 5 virtual users or 5 minutes duration. Unlimited usage available on Gatling Enterprise: https://gatling.io/platform."
    )

  private val users = new JHashSet[Long]
  private val timer = new Timer(true)

  def onNewUser(userId: Long): Unit =
    synchronized {
      // A repeated user id makes add return false, so it neither counts nor restarts the timer.
      if (users.add(userId)) {
        val count = users.size
        if (count > 5) {
          System.exit(1)
        }

        if (count == 1) {
          timer.schedule(
            new TimerTask {
              override def run(): Unit =
                System.exit(1)
            },
            5 * 60 * 1000
          )
        }
      }
    }
}
