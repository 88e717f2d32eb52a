/*
 * Drives every bridge call once, in the order a JS app would, and prints each settled method and
 * value. Each sampleNow and startBackground call gets its own device reading from stepping.
 */
package com.dalvetro.health.steps

import android.Manifest
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Does the JS app's part on Robolectric: README's start command runs it, the plain test run doesn't.
@RunWith(RobolectricTestRunner::class)
class StepCounterExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The test WorkManager must be in place before startBackground schedules work.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    addStepCounter(app)
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    val module = stepCounterModule(app)
    println("isAvailable: " + settle { module.isAvailable(it) })
    println("hasPermission: " + settle { module.hasPermission(it) })
    println("sampleNow: " + stepping(app, 4200f) { settle { module.sampleNow(it) } })
    println("sampleNow: " + stepping(app, 4315f) { settle { module.sampleNow(it) } })
    println("getSamples: " + settle { module.getSamples(it) })
    // The device reads 4320 here because the first background run starts at once.
    println("startBackground: " + stepping(app, 4320f) { settle { module.startBackground(it) } })
    println("stop(true): " + settle { module.stop(true, it) })
  }
}
