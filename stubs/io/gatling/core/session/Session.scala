// Stand-in for part of Gatling.
package io.gatling.core.session

final case class GroupBlock(name: String, start: Long, cumulatedResponseTime: Long = 0, failed: Boolean = false)

final class SessionAttribute(value: Option[Any]) {
  /**
   * This only casts; Gatling's as[T] also converts values, such as a String to an Int.
   */
  def as[T]: T = value.get.asInstanceOf[T]
  def asOption[T]: Option[T] = value.map(_.asInstanceOf[T])
}

// blocks: the open groups, innermost first
final case class Session(userId: Long, attributes: Map[String, Any] = Map.empty, failed: Boolean = false, blocks: List[GroupBlock] = Nil) {
  def apply(key: String): SessionAttribute = new SessionAttribute(attributes.get(key))
  def set(key: String, value: Any): Session = copy(attributes = attributes + (key -> value))
  def groups: List[String] = blocks.reverse.map(_.name)
  def markAsFailed: Session = copy(failed = true, blocks = blocks.map(_.copy(failed = true)))
  def logGroupRequestTimings(start: Long, end: Long): Session =
    copy(blocks = blocks.map(b => b.copy(cumulatedResponseTime = b.cumulatedResponseTime + end - start)))
}
