/*
 * Lets JavaScript ask whether the device has a secure lock screen, and opens the system screen for
 * setting a new one.
 */
package com.fendator.capacitor.plugin.passcode

import com.getcapacitor.annotation.CapacitorPlugin
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

@CapacitorPlugin(name = "FendatorPasscode", permissions = [])
class FendatorPasscode : Plugin() {

  @PluginMethod
  fun openPasscodeSettings(call: PluginCall) {
    val intent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
    bridge.context.startActivity(intent)

    // Resolves once the settings screen is launched, whatever the user then does there.
    call.resolve()
  }

  @PluginMethod
  fun deviceHasPasscode(call: PluginCall) {
    val keyguardManager =
      bridge.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // isKeyguardSecure is true when a PIN, pattern or password is set, or when the SIM card is
    // locked.
    call.resolve(JSObject().put("hasPasscode", keyguardManager.isKeyguardSecure))
  }

}
