package analytics

import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject

/**
 * Sends each event to the web app as a window event that carries all four fields.
 */
class AnalyticsPresenter(private val bridge: Bridge) {

  /** Hands the event to the web app as the window event "analyticsEvent". */
  fun track(event: AnalyticsSimpleEvent) {
    val data = JSObject()
      .put("name", event.name)
      .put("url", event.url)
      .put("description", event.description)
      .put("category", event.category)
    // The web app receives the event as JSON text holding the four string fields.
    bridge.triggerWindowJSEvent(EVENT_NAME, data.toString())
  }

  companion object {
    const val EVENT_NAME = "analyticsEvent"
  }
}
