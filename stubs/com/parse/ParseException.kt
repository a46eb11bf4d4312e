/* Stand-in for Parse's error: a code and a message. */
package com.parse

class ParseException(val code: Int, message: String) : Exception(message) {
  companion object {
    const val INVALID_CHANNEL_NAME = 112
  }
}
