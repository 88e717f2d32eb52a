package com.dalvetro.health.steps

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Reads the device's hardware step counter: TYPE_STEP_COUNTER reports the
// number of steps taken since boot.
object StepSensor {
  data class Reading(val counter: Long, val wallTimeMs: Long, val bootTimeMs: Long)

  fun isAvailable(context: Context): Boolean {
    val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
    return sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
  }

  // Register for one event and return, on a dedicated handler thread.
  // null when there's no sensor or no event arrived within timeoutMs.
  fun readOnce(context: Context, timeoutMs: Long = 8000): Reading? {
    val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
    val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return null

    val latch = CountDownLatch(1)
    // Stays -1 unless an event arrives; step counter values are never negative, so -1 marks no
    // reading.
    var counter = -1L
    val thread = HandlerThread("step-read").apply { start() }
    val listener =
        object : SensorEventListener {
          override fun onSensorChanged(event: SensorEvent) {
            // The sensor reports the count as a float; it is truncated to a whole step count.
            counter = event.values[0].toLong()
            latch.countDown()
          }
          override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
        }

    try {
      sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, Handler(thread.looper))
      // The await result is ignored; a timeout is detected by counter still being -1.
      latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    } finally {
      // Unregisters and stops the thread even if the wait is interrupted, so no listener or looper
      // is left behind.
      sm.unregisterListener(listener)
      thread.quitSafely()
    }

    if (counter < 0) return null
    val now = System.currentTimeMillis()
    // Example: now 1,700,000,000,000 and elapsedRealtime 3,600,000 give boot time
    // 1,699,996,400,000. The two clocks are read separately, and changing the wall clock shifts
    // the result.
    return Reading(counter, now, now - SystemClock.elapsedRealtime())
  }
}
