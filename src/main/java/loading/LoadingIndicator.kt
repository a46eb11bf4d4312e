/*
 * Show and hide contract for a loading indicator, implemented by ActivityLoadingIndicator.
 */
package loading

interface LoadingIndicator {
  fun show()

  fun hide()
}
