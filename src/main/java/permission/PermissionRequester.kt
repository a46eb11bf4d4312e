/*
 * One-call contract for asking a permission; ParsePresenter calls it when registering.
 */
package permission

interface PermissionRequester {
  fun request()
}
