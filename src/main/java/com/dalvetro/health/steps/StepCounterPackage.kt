/*
 * Registers the step counter bridge module with React Native by building one StepCounterModule
 * around the context the host passes in.
 */
package com.dalvetro.health.steps

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Hands the "MyFitnessStepCounter" module to React Native; it has no views.
class StepCounterPackage : ReactPackage {
  /**
   * Each call builds a new module, so every React context gets its own instance.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(StepCounterModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
