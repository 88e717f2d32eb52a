/*
 * Checks the store's ten-day trimming and readOnce's null results directly, without going through
 * the module.
 */
package com.dalvetro.health.steps

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StepRulesTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun appendKeepsTenDaysBeforeTheNewReading() {
    val now = 1_000_000_000_000L
    // Ten days is 864,000,000 ms; a sample at cutoff - 1 is dropped, and one exactly at the cutoff
    // stays.
    val cutoff = now - 10L * 24 * 60 * 60 * 1000
    for (t in listOf(cutoff - 1, cutoff, now)) {
      StepSampleStore.append(app, StepSensor.Reading(t / 1000, t, 0), "app")
    }
    val samples = JSONArray(StepSampleStore.read(app))
    assertEquals(listOf(cutoff, now), List(samples.length()) { samples.getJSONObject(it).getLong("t") })
  }

  @Test
  fun readOnceGivesNullWithoutASensorOrAnEvent() {
    assertNull(StepSensor.readOnce(app))
    addStepCounter(app)
    // With a sensor present but no event sent, the read gives up after 50 ms.
    assertNull(StepSensor.readOnce(app, timeoutMs = 50))
  }
}
