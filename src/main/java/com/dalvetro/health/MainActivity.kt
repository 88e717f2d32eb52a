/*
 * Hosts the React Native component registered as "MyFitness", built by the default delegate with
 * Fabric set by the new-architecture entry point, and registers itself with the Health Connect
 * permission delegate when created.
 */
package com.dalvetro.health

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "MyFitness"

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means the superclass restores no saved state.
    super.onCreate(null)
    HealthConnectPermissionDelegate.setPermissionDelegate(this)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled)
}
