/*
 * Integer codes for key event kinds: down 0, up 1, anything else 2.
 */
package app.input

class KeyEventType {
  companion object {
    val keyDown = 0
    val keyUp = 1
    val other = 2
  }
}
