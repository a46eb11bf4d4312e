/*
 * Application that holds one shared OkHttpClient and starts Parse setup at launch.
 */
package com.fendator.capacitor.app

import android.app.Application
import okhttp3.OkHttpClient
import startup.ParseStartup

class App : Application() {

  val okHttpClient = OkHttpClient()

  override fun onCreate() {
    super.onCreate()
    ParseStartup.start(this)
  }
}
