package com.dalvetro.health.steps

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// The JS side's part for the tests and the example: the module is taken from StepCounterPackage by
// its name, as React Native does, and each call waits for its promise to settle.
fun stepCounterModule(context: Context): StepCounterModule =
    StepCounterPackage().createNativeModules(BridgeReactContext(context)).first {
      it.name == "MyFitnessStepCounter"
    } as StepCounterModule

// The promise's method ("resolve" or "reject") and its first argument: the value or the code.
fun settle(call: (Promise) -> Unit): Pair<String, Any?> {
  val settled = CompletableFuture<Pair<String, Any?>>()
  // The proxy answers any Promise method, and only the first call completes the future;
  // resolve(true) gives "resolve" to true and reject("code", …) gives "reject" to "code".
  call(
      Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) {
          _,
          method,
          args ->
        settled.complete(method.name to args?.firstOrNull())
        null
      } as Promise)
  // Throws a TimeoutException if nothing settles the promise within 20 seconds.
  return settled.get(20, TimeUnit.SECONDS)
}

// Robolectric's sensor shadow stands in for the device's step counter.
fun addStepCounter(context: Context) =
    shadowOf(context.getSystemService(SensorManager::class.java))
        .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))

// Runs the call while the step counter sends `count` to the first reading that listens.
fun <T> stepping(context: Context, count: Float, call: () -> T): T {
  val manager = context.getSystemService(SensorManager::class.java)!!
  val done = AtomicBoolean()
  val device = thread {
    // Polls every 5 ms until a listener registers or the call has already ended.
    while (!done.get() && shadowOf(manager).listeners.isEmpty()) Thread.sleep(5)
    val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    // If the call ended without ever listening, no event is sent.
    if (!done.get()) {
      shadowOf(manager)
          .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(count)).build())
    }
  }
  try {
    return call()
  } finally {
    // Ends the poll and joins, so the device thread never outlives the call.
    done.set(true)
    device.join()
  }
}
