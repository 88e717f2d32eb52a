/*
 * Supplies the app's React host, built from the linked package list plus StepCounterPackage, and
 * loads React Native when the application is created.
 */
package com.dalvetro.health

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.dalvetro.health.steps.StepCounterPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the package list and host are built once, on the first read of reactHost.
   */
  private val reactHostLazy = lazy {
    val packages = PackageList(this@MainApplication).packages
    packages.add(StepCounterPackage())
    DefaultReactHost.getDefaultReactHost(applicationContext, packages)
  }

  override val reactHost: ReactHost
    get() = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
