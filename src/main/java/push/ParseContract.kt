package push

/**
 * ParsePresenter calls forward only after the web app is ready, in the order payloads arrived.
 */
interface ParseContract {
  /** Hands a push's Parse data, a JSON object string, to the web app. */
  fun forward(parseDataPayload: String)
}
