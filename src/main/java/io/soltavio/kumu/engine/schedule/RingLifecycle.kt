package io.soltavio.kumu.engine.schedule

import org.json.JSONObject

/**
 * What a firing does to an alarm record — pure JSON-in, JSON-out, so the rules are
 * unit-testable.
 */
object RingLifecycle {

  /** How long past due an alarm may still ring instead of counting as missed. */
  const val MISSED_GRACE_MS = 15 * 60_000L

  /**
   * The record after one firing: count it; a `once` schedule disables after firing.
   */
  fun afterFire(json: JSONObject): JSONObject =
    JSONObject(json.toString())
      .put("firedCount", json.getInt("firedCount") + 1)
      .also { r ->
        if (json.getJSONObject("schedule").getString("type") == "once") r.put("enabled", false)
      }

  sealed interface Overdue {
    /** armedFor in the past, but still within [MISSED_GRACE_MS] — ring it. */
    data object RingNow : Overdue
    /** more than the grace past due. */
    data object Missed : Overdue
    data object None : Overdue
  }

  /** Classify a loaded row by how far [now] is past [armedFor]. */
  fun overdue(armedFor: Long?, now: Long): Overdue {
    // A row with no armed time, or one still in the future, is not overdue. armedFor equal to now
    // rings.
    if (armedFor == null || armedFor > now) return Overdue.None
    // Exactly MISSED_GRACE_MS late still rings. For example, 15 minutes late rings, but 15 minutes
    // and 1 ms late is missed.
    return if (now - armedFor > MISSED_GRACE_MS) Overdue.Missed else Overdue.RingNow
  }
}
