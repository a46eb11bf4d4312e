/*
 * Robolectric tests that start MainActivity and call its plugins through the Bridge as the web app
 * would. They check plugin registration, mail composing, the keyguard passcode check and the
 * launch of the passcode settings.
 */
package com.fendator.capacitor

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppTest : AppTestCase() {

  @Test
  fun startsWithItsPlugins() {
    startApp()
    for (plugin in listOf("FendatorMail", "FendatorPasscode", "FendatorPdfViewer", "FendatorParse")) {
      assertNotNull(plugin, activity.bridge.getPlugin(plugin))
    }
  }

  @Test
  fun composeMailOpensTheComposerOrRejects() {
    startApp()
    // With no app that handles mailto, the call answers success false with an error message.
    val noApp = call("FendatorMail", "composeMail", """{"to":"a@example.org"}""")
    assertFalse(noApp.getBoolean("success"))
    assertEquals("No app can compose mail", error(noApp))

    // An activity for SENDTO with the mailto scheme makes the composer resolvable.
    installApp(IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
    assertTrue(call("FendatorMail", "composeMail", """{"to":["a@example.org","b@example.org"],"subject":"Hi","body":"Text"}""").getBoolean("success"))
    // nextStartedActivity removes the oldest started intent, so each read takes one from the
    // queue.
    val list = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_SENDTO, list.action)
    assertEquals("mailto:", list.dataString)
    assertArrayEquals(arrayOf("a@example.org", "b@example.org"), list.getStringArrayExtra(Intent.EXTRA_EMAIL))
    assertEquals("Hi", list.getStringExtra(Intent.EXTRA_SUBJECT))
    assertEquals("Text", list.getStringExtra(Intent.EXTRA_TEXT))

    // A single address given as a string still arrives as a one-element EXTRA_EMAIL array.
    assertTrue(call("FendatorMail", "composeMail", """{"to":"a@example.org"}""").getBoolean("success"))
    assertArrayEquals(arrayOf("a@example.org"), shadowOf(activity).nextStartedActivity.getStringArrayExtra(Intent.EXTRA_EMAIL))
  }

  @Test
  fun deviceHasPasscodeReadsTheKeyguard() {
    startApp()
    val keyguard = shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
    // Both keyguard states are checked, so a constant answer cannot pass.
    for (secure in listOf(true, false)) {
      keyguard.setIsKeyguardSecure(secure)
      assertEquals(secure, call("FendatorPasscode", "deviceHasPasscode").getJSONObject("data").getBoolean("hasPasscode"))
    }
  }

  @Test
  fun openPasscodeSettingsStartsSetNewPassword() {
    startApp()
    assertTrue(call("FendatorPasscode", "openPasscodeSettings").getBoolean("success"))
    assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).nextStartedActivity.action)
    // Exactly one activity is started: after the first read the queue is empty.
    assertNull(shadowOf(activity).nextStartedActivity)
  }
}
