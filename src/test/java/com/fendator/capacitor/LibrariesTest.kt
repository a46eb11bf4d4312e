/*
 * Exercises small library helpers under Robolectric, each with inputs built in the test. It covers
 * how KeyEventUtils turns key events into ids, actions and shift state, how Failures.errorOf reads
 * an ErrorSource, and which PLog calls reach the Android log at a given level. It also covers how
 * PayloadFactoryDefaults handles its mask and marker arguments before reaching a factory.
 */
package com.fendator.capacitor

import android.content.SharedPreferences
import android.util.Log
import android.view.KeyEvent
import app.errors.ErrorSource
import app.errors.Failures
import app.input.KeyEventType
import app.input.KeyEventUtils
import com.lanroZo.PushNotificationPayloadFactory
import com.parse.PLog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import payload.PushNotificationPayload
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class LibrariesTest {

  @Test
  fun keyEventUtilsGiveKeyActionAndShift() {
    // down and multiple share key code A but differ in action and meta state, so matching ids show
    // the id ignores both. up uses key code B.
    val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON)
    val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B)
    val multiple = KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A)
    assertEquals(KeyEventUtils.getKeyId(down), KeyEventUtils.getKeyId(multiple))
    assertNotEquals(KeyEventUtils.getKeyId(down), KeyEventUtils.getKeyId(up))
    assertEquals(KeyEventType.keyDown, KeyEventUtils.getKeyAction(down))
    assertEquals(KeyEventType.keyUp, KeyEventUtils.getKeyAction(up))
    // Any action other than down or up, here ACTION_MULTIPLE, maps to other.
    assertEquals(KeyEventType.other, KeyEventUtils.getKeyAction(multiple))
    assertEquals(3, setOf(KeyEventType.keyDown, KeyEventType.keyUp, KeyEventType.other).size)
    assertTrue(KeyEventUtils.isShiftPressed(down))
    assertFalse(KeyEventUtils.isShiftPressed(up))
  }

  @Test
  fun errorOfGivesTheSourcesThrowable() {
    val error = IllegalStateException("broken")
    // errorOf must return the very Throwable that getError gives, not a copy or a wrapper.
    assertSame(error, Failures.errorOf(object : ErrorSource() {
      override fun getError() = error
    }))
  }

  @Test
  fun pLogWritesAtAndAboveItsLevel() {
    // The finally block resets the level to none, so a failed assertion cannot leave logging
    // switched on for later tests.
    try {
      PLog.setLogLevel(PLog.LOG_LEVEL_NONE)
      PLog.e("none", "dropped")
      // At LOG_LEVEL_NONE even an error call writes nothing.
      assertTrue(ShadowLog.getLogsForTag("none").isEmpty())

      PLog.setLogLevel(Log.WARN)
      PLog.i("tag", "below")
      PLog.w("tag", "at")
      PLog.e("tag", "above", IllegalStateException("cause"))
      val logs = ShadowLog.getLogsForTag("tag")
      // At WARN the info call is dropped, and the warn and error calls are kept in call order.
      assertEquals(listOf(Log.WARN, Log.ERROR), logs.map { it.type })
      assertEquals("at", logs[0].msg)
      // When a Throwable is passed, its class, message and stack trace follow the message, each on
      // a new line.
      assertTrue(logs[1].msg.startsWith("above\njava.lang.IllegalStateException: cause\n"))
    } finally {
      PLog.setLogLevel(PLog.LOG_LEVEL_NONE)
    }
  }

  @Test
  fun payloadFactoryDefaultsHandOnToTheFactory() {
    val made = object : PushNotificationPayload {}
    // Records the Random that actually reached the factory, so the test can tell whether the
    // defaults swapped it.
    var random: Random? = null
    val factory = object : PushNotificationPayloadFactory {
      override fun prepare() {}
      override fun createPushNotificationPayload(
        obj: JSONObject?, str: String?, settings: SharedPreferences?, r: Random?
      ): PushNotificationPayload = made.also { random = r }
    }
    val given = Random()
    // Routes through the defaults helper with a given mask and marker; the factory itself always
    // returns made.
    fun create(mask: Int, marker: Any?) = PushNotificationPayloadFactory.PayloadFactoryDefaults
      .createPushNotificationPayload(factory, JSONObject(), "s", null, given, mask, marker)

    assertSame(made, create(0, null))
    // With mask 0 and no marker the given Random is passed through unchanged.
    assertSame(given, random)
    create(8, null)
    // A mask of 8 makes the defaults hand the factory a different Random than the one given.
    assertNotSame(given, random)
    // A non-null marker is refused with UnsupportedOperationException, whatever the mask.
    assertThrows(UnsupportedOperationException::class.java) { create(0, Any()) }
  }
}
