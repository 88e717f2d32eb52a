package com.dalvetro.health.steps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

// Scheduled sampler. Takes one TYPE_STEP_COUNTER reading every ~15
// minutes and appends it to StepSampleStore with origin "background".
// A counter restarting at 0 after a reboot shows up as a new boot time
// on the sample (see StepSampleStore).
class StepSampleWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

  /**
   * Always returns success, even with no reading, so WorkManager never retries or backs off and
   * the period stays steady.
   */
  override fun doWork(): Result {
    // Permission can be revoked out from under us; don't fail every run,
    // just skip until it's back.
    if (!hasPermission(applicationContext)) return Result.success()

    // Blocks up to the sensor timeout (8 s by default); doWork runs on a WorkManager background
    // thread, so blocking is acceptable here.
    val reading = StepSensor.readOnce(applicationContext)
    if (reading != null) {
      StepSampleStore.append(applicationContext, reading, "background")
    }
    return Result.success()
  }

  companion object {
    private const val NAME = "myfitness-step-sampling"

    // ACTIVITY_RECOGNITION is a runtime permission only on API 29+;
    // below that step counting works with no permission at all.
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED

    // Idempotent: KEEP leaves an existing schedule untouched.
    fun schedule(context: Context) {
      // 15 minutes is the smallest interval WorkManager accepts for periodic work; the actual run
      // times drift with device idle and battery constraints.
      val request =
          PeriodicWorkRequest.Builder(StepSampleWorker::class.java, 15, TimeUnit.MINUTES)
              .build()
      WorkManager.getInstance(context)
          .enqueueUniquePeriodicWork(
              NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
      // Cancels by the same unique name used in schedule, so only this sampler is affected.
      WorkManager.getInstance(context).cancelUniqueWork(NAME)
    }
  }
}
