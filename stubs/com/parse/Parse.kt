/*
 * Stand-in for Parse's Android client (no registry serves the client that the app's push uses;
 * Parse's server is not rebuilt). Only the calls that the app makes, all kept on the device.
 */
package com.parse

import android.content.Context

object Parse {

  internal var configuration: Configuration? = null

  /** Keeps the settings; the current installation is read again from the device. */
  @JvmStatic
  fun initialize(configuration: Configuration) {
    this.configuration = configuration
    ParseInstallation.current = null
  }

  class Configuration(val context: Context, val applicationId: String?, val server: String?) {
    class Builder(private val context: Context) {
      private var applicationId: String? = null
      private var server: String? = null

      fun applicationId(applicationId: String) = apply { this.applicationId = applicationId }

      fun server(server: String) = apply { this.server = server }

      fun build() = Configuration(context.applicationContext, applicationId, server)
    }
  }
}
