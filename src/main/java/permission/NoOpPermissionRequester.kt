package permission

/** Before API 33 notifications need no permission, so nothing is asked. */
class NoOpPermissionRequester : PermissionRequester {
  /**
   * Returns at once, and no result callback follows.
   */
  override fun request() {}
}
