/*
 * Checks StepCounterModule through its promises, the way the JS side sees them. Each test gets a
 * fresh Robolectric application, so the sensor, the permission and the stored samples all start
 * empty. setUp installs a test WorkManager before any call can schedule work. Readings come from
 * stepping, and the stored list comes back as the JSON string that sampleNow and getSamples
 * resolve with.
 */
package com.dalvetro.health.steps

import android.Manifest
import android.app.Application
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepCounterModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val module = stepCounterModule(app)

  @Before
  fun setUp() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
  }

  private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

  /**
   * Keeps only the resolved value, which later tests compare as the stored JSON list.
   */
  private fun sampleNow(count: Float) = stepping(app, count) { settle { module.sampleNow(it) } }.second

  /**
   * Lists the work under the unique name that startBackground schedules, so single() fails if more
   * than one entry appears.
   */
  private fun work() =
      WorkManager.getInstance(app).getWorkInfosForUniqueWork("myfitness-step-sampling").get()

  @Test
  fun isAvailableOnlyWithAStepCounter() {
    assertEquals("resolve" to false, settle { module.isAvailable(it) })
    addStepCounter(app)
    assertEquals("resolve" to true, settle { module.isAvailable(it) })
  }

  @Test
  fun hasPermissionOnlyAfterTheGrant() {
    assertEquals("resolve" to false, settle { module.hasPermission(it) })
    grant()
    assertEquals("resolve" to true, settle { module.hasPermission(it) })
  }

  @Test
  fun sampleNowStoresEachReadingInOrder() {
    addStepCounter(app)
    grant()
    sampleNow(1200f)
    val samples = JSONArray(sampleNow(1250f) as String)
    assertEquals(2, samples.length())
    for ((i, count) in listOf(1200L, 1250L).withIndex()) {
      val sample = samples.getJSONObject(i)
      assertEquals("app", sample.getString("o"))
      assertEquals(count, sample.getLong("c"))
      // Expects b to be t minus elapsed realtime, which holds only while the clock has not moved
      // since the reading.
      assertEquals(sample.getLong("t") - SystemClock.elapsedRealtime(), sample.getLong("b"))
    }
  }

  @Test
  fun sampleNowWithoutTheGrantTakesNoReading() {
    addStepCounter(app)
    grant()
    val stored = sampleNow(1200f)
    shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    // With the permission denied, sampleNow still resolves, but with the list unchanged.
    assertEquals(stored, sampleNow(1300f))
  }

  @Test
  fun sampleNowRejectsWhenTheReadingCannotBeStored() {
    addStepCounter(app)
    grant()
    // A JSON object stored where the list is kept makes appending fail, which the module reports
    // as a rejection.
    app.getSharedPreferences("myfitness_step_samples", 0).edit().putString("samples", "{}").commit()
    assertEquals("reject" to "step_read_failed", stepping(app, 1200f) { settle { module.sampleNow(it) } })
  }

  @Test
  fun getSamplesTakesNoReading() {
    addStepCounter(app)
    grant()
    val stored = sampleNow(1200f)
    // The device sends 1300, but the result is still the one stored sample.
    assertEquals("resolve" to stored, stepping(app, 1300f) { settle { module.getSamples(it) } })
  }

  @Test
  fun startBackgroundKeepsOneFifteenMinuteSchedule() {
    assertEquals("resolve" to true, settle { module.startBackground(it) })
    val first = work().single()
    assertEquals(TimeUnit.MINUTES.toMillis(15), first.periodicityInfo!!.repeatIntervalMillis)
    settle { module.startBackground(it) }
    // The id is the same, so a second start leaves the existing schedule in place instead of
    // replacing it.
    assertEquals(first.id, work().single().id)
  }

  @Test
  fun stopCancelsTheScheduleAndClearsOnlyWhenAsked() {
    settle { module.startBackground(it) }
    addStepCounter(app)
    grant()
    val stored = sampleNow(1200f)
    assertEquals("resolve" to true, settle { module.stop(false, it) })
    assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    // stop(false) cancels the schedule but keeps the samples; stop(true) below also empties the
    // list.
    assertEquals("resolve" to stored, settle { module.getSamples(it) })
    settle { module.stop(true, it) }
    assertEquals("resolve" to "[]", settle { module.getSamples(it) })
  }

  @Test
  fun backgroundSamplerAppendsOnlyWithTheGrant() {
    addStepCounter(app)
    // The first period's run starts at once.
    stepping(app, 900f) { settle { module.startBackground(it) } }
    assertEquals("[]", StepSampleStore.read(app))
    // Without the grant, the immediate run stores nothing and no run attempt is counted.
    assertEquals(0, work().single().runAttemptCount)
    grant()
    stepping(app, 1000f) {
      // Triggers the next period's run while the device sends 1000.
      WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work().single().id)
    }
    val sample = JSONArray(StepSampleStore.read(app)).getJSONObject(0)
    assertEquals("background" to 1000L, sample.getString("o") to sample.getLong("c"))
  }
}
