package com.dalredor

import android.app.Application
import com.dalredor.nativescreen.net.FkNetworkCompat

/** Installs crash capture and the network set-up before any screen starts. */
class DalredorApp : Application() {
  override fun onCreate() {
    super.onCreate()
    CrashLogReporter.install(this)
    FkNetworkCompat.initialize(this)
  }
}
