package com.fendator.capacitor.plugin.mail

import annotations.CapacitorPlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

@CapacitorPlugin(name = "FendatorMail", permissions = [])
class FendatorMail : Plugin() {

  // No native mail composing; the call is resolved right away.
  @PluginMethod
  fun composeMail(call: PluginCall) {
    // The JS promise settles with no data, so callers cannot tell whether any mail was composed.
    call.resolve()
  }

}
