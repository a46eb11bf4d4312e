package com.fendator.capacitor.plugin.mail

import com.getcapacitor.annotation.CapacitorPlugin
import android.content.Intent
import android.net.Uri
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import org.json.JSONArray

@CapacitorPlugin(name = "FendatorMail", permissions = [])
class FendatorMail : Plugin() {

  // Opens the device's mail composer with the call's recipients, subject and body.
  @PluginMethod
  fun composeMail(call: PluginCall) {
    // `to` is one address or a list of them.
    val recipients = when (val to = call.data.opt("to")) {
      is JSONArray -> Array(to.length()) { to.getString(it) }
      is String -> arrayOf(to)
      else -> emptyArray()
    }
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
      .putExtra(Intent.EXTRA_EMAIL, recipients)
      .putExtra(Intent.EXTRA_SUBJECT, call.getString("subject"))
      .putExtra(Intent.EXTRA_TEXT, call.getString("body"))
    if (intent.resolveActivity(context.packageManager) == null) {
      call.reject("No app can compose mail")
      return
    }
    activity.startActivity(intent)
    // The promise settles once the composer is open; sending is left to the user.
    call.resolve()
  }

}
