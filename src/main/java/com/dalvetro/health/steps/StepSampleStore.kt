package com.dalvetro.health.steps

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// JSON store of step counter samples: {t, c, b, o}
// t = wall time of the reading (ms since epoch)
// c = TYPE_STEP_COUNTER value — steps since device boot
// b = boot time, also wall-time-derived (t - elapsedRealtime() at read time).
//     Readings with the same b come from the same boot; a changed b means the
//     device rebooted between the two readings and the counter restarted.
// o = origin: "background" (~15 min sampler) or "app" (foreground take)
//
// One JSON array under a single SharedPreferences key.
object StepSampleStore {
  private const val PREFS = "myfitness_step_samples"
  private const val KEY = "samples"
  private const val KEEP_MS = 10L * 24 * 60 * 60 * 1000 // 10 day retention

  /**
   * Synchronized on the object, so the read-modify-write is serialised across the sampleNow thread
   * and the worker within one process.
   */
  @Synchronized
  fun append(context: Context, r: StepSensor.Reading, origin: String) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val samples = JSONArray(prefs.getString(KEY, "[]"))
    // Cutoff is relative to the new reading, not the current clock: with t = 1,000,000,000,000
    // anything older than 999,136,000,000 is dropped.
    val cutoff = r.wallTimeMs - KEEP_MS

    val kept = JSONArray()
    for (i in 0 until samples.length()) {
      val sample = samples.getJSONObject(i)
      // Pruning only happens here; read returns whatever is stored, including samples past
      // retention.
      if (sample.getLong("t") >= cutoff) kept.put(sample)
    }

    kept.put(
        JSONObject()
            .put("t", r.wallTimeMs)
            .put("c", r.counter)
            .put("b", r.bootTimeMs)
            .put("o", origin))

    // apply() writes to disk asynchronously, but the in-memory prefs update immediately, so the
    // next read sees this sample.
    prefs.edit().putString(KEY, kept.toString()).apply()
  }

  @Synchronized
  fun read(context: Context): String =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"

  @Synchronized
  fun clear(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
  }
}
