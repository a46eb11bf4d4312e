/*
 * Holds one AnalyticsPresenter; get builds a new one for the given Bridge on each call.
 */
package tracking

import analytics.AnalyticsPresenter
import com.getcapacitor.Bridge

class AnalyticsModule(val presenter: AnalyticsPresenter) {
  companion object {
    fun get(bridge: Bridge) = AnalyticsModule(AnalyticsPresenter(bridge))
  }
}
