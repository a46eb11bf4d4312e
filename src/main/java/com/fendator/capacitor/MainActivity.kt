/*
 * Capacitor host activity: it registers four plugins and passes intents that arrive later to the
 * FendatorParse plugin, so notification payloads reach it.
 */
package com.fendator.capacitor

import android.content.Intent
import android.os.Bundle
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.pdfViewer.FendatorPdfViewer
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registration has to come before super.onCreate, which builds the Bridge and loads the
    // plugins registered so far.
    registerPlugin(FendatorMail::class.java)
    registerPlugin(FendatorPasscode::class.java)
    registerPlugin(FendatorPdfViewer::class.java)
    registerPlugin(FendatorParse::class.java)
    super.onCreate(savedInstanceState)
  }

  // BridgeActivity hands the starting intent here too, once the Bridge exists.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    (bridge?.getPlugin("FendatorParse")?.instance as? FendatorParse)?.handleNewIntent(intent)
  }
}
