/*
 * Supplies the app's React packages: the core shell package plus the Health Connect package.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage
import dev.matinzd.healthconnect.HealthConnectPackage

// React Native's autolinking generates this class into each app's Gradle build; with no Gradle
// here, the app holds it: the autolinked packages, in a fresh mutable list.
class PackageList(private val application: Application) {
  /**
   * Each read builds new instances in a new list, so edits to one list never reach the next read.
   */
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage(), HealthConnectPackage())
}
