package com.dalvetro.health.steps

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlin.concurrent.thread

class StepCounterModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

  override fun getName() = "MyFitnessStepCounter"

  // Does this device have a hardware step counter at all?
  @ReactMethod
  fun isAvailable(promise: Promise) {
    promise.resolve(StepSensor.isAvailable(ctx))
  }

  // ACTIVITY_RECOGNITION on API 29+. Below that step counting needs no
  // runtime permission.
  @ReactMethod
  fun hasPermission(promise: Promise) {
    promise.resolve(StepSampleWorker.hasPermission(ctx))
  }

  // Take one reading right now, store it with origin "app", and return the
  // full store as a JSON array of samples.
  @ReactMethod
  fun sampleNow(promise: Promise) {
    // The sensor read blocks until an event or the timeout, so run it on its
    // own thread.
    thread(name = "step-sample-now") {
      try {
        // Without permission no reading is taken, yet the promise still resolves with the stored
        // samples rather than rejecting.
        if (StepSampleWorker.hasPermission(ctx)) {
          StepSensor.readOnce(ctx)?.let { reading ->
            StepSampleStore.append(ctx, reading, "app")
          }
        }
        // Also resolves when readOnce returned null (no sensor or timeout), so the caller gets the
        // unchanged store.
        promise.resolve(StepSampleStore.read(ctx))
      } catch (e: Exception) {
        // Rejection happens on this worker thread; any failure from the read, append or store read
        // ends here.
        promise.reject("step_read_failed", e.message, e)
      }
    }
  }

  // Read-only peek at the stored samples (same shape as sampleNow) without
  // taking a fresh reading.
  @ReactMethod
  fun getSamples(promise: Promise) {
    promise.resolve(StepSampleStore.read(ctx))
  }

  // Start the background sampling schedule (~15 min, WorkManager). Idempotent:
  // an existing schedule is kept.
  @ReactMethod
  fun startBackground(promise: Promise) {
    // Resolves true whether a new schedule was created or an existing one was kept.
    StepSampleWorker.schedule(ctx)
    promise.resolve(true)
  }

  // Stop background sampling. `clear` also drops the stored samples.
  @ReactMethod
  fun stop(clear: Boolean, promise: Promise) {
    // The schedule is cancelled before clearing, so the samples are dropped after sampling has
    // been told to stop.
    StepSampleWorker.cancel(ctx)
    if (clear) StepSampleStore.clear(ctx)
    promise.resolve(true)
  }
}
