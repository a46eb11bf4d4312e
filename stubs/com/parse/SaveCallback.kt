/* Stand-in for Parse's save callback: e is null when the save succeeded. */
package com.parse

fun interface SaveCallback {
  fun done(e: ParseException?)
}
