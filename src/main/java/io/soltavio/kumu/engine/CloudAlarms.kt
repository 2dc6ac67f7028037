package io.soltavio.kumu.engine

import android.content.Context
import android.util.Log
import io.soltavio.kumu.engine.store.EngineDb
import org.json.JSONObject

/**
 * Alarms received from the cloud, tracked by a revision mark per id so that
 * newer edits and deletions apply here and older ones are ignored.
 */
object CloudAlarms {
    private const val TAG = "KumuCloud"
    private const val PREFS = "kumu_cloud_revs"
    private const val FOREIGN = "kumu_cloud_foreign"

    // Ids of cloud alarms that were delivered as locked.
    private const val LOCKS = "kumu_cloud_locks"

    /** What to do with an incoming alarm mark. */
    sealed interface Action {
        data object Ignore : Action

        /** Past what we have, but no body to build from: go and get it. */
        data object Fetch : Action
        data object Remove : Action
        data class Arm(val alarm: JSONObject) : Action
    }

    /**
     * Staleness is checked first, so a stale non-active state is ignored rather than removing
     * anything. A non-active state removes even when no body came with it.
     */
    fun decide(stored: Mark?, incoming: Mark, state: String, alarm: JSONObject?): Action =
        when {
            // Anything not newer than what is held is ignored, whatever its state.
            !incoming.isNewer(stored) -> Action.Ignore
            state != "active" -> Action.Remove
            alarm == null -> Action.Fetch
            else -> Action.Arm(alarm)
        }

    /**
     * Whether a removal applies: only if nothing is held, or what is held is
     * live and not newer than the removal.
     */
    fun removalApplies(stored: Mark?, removal: Mark): Boolean =
        stored?.removed != true && stored?.isNewer(removal) != true

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Whether the existing row already matches this delivery: it exists and its
     * recorded origin is the same account at the same mark, so the body need
     * not be applied again.
     */
    fun keepsRow(origin: Origin?, uid: String?, incoming: Mark, rowExists: Boolean): Boolean =
        rowExists &&
            origin != null &&
            origin.uid == uid &&
            origin.mark.gen == incoming.gen &&
            origin.mark.rev == incoming.rev

    /** Ids recorded as coming from [uid] that are missing from [present], sorted. */
    fun goneWhileAway(origins: Map<String, Origin>, uid: String, present: Set<String>): List<String> =
        origins.filter { (id, o) -> o.uid == uid && id !in present }.keys.sorted()

    /** Removes the alarms of [uid] that are no longer present in the cloud. */
    @Synchronized
    fun dropGoneWhileAway(context: Context, uid: String, present: Set<String>) {
        for (id in goneWhileAway(origins(context), uid, present)) {
            Log.i(TAG, "alarm $id was deleted while signed out, removing it")
            Scheduler.remove(context, id)
            dropForeign(context, id)
            setLocked(context, id, false)
            // Listeners are told once per dropped id.
            onChanged?.invoke()
        }
    }

    /** Ids of cloud alarms that were delivered as locked. */
    fun locked(context: Context): Set<String> =
        context.getSharedPreferences(LOCKS, Context.MODE_PRIVATE).all.keys

    private fun setLocked(context: Context, id: String, on: Boolean) {
        val prefs = context.getSharedPreferences(LOCKS, Context.MODE_PRIVATE).edit()
        // Clearing removes the key rather than storing false, so the key set is exactly the locked
        // ids.
        if (on) prefs.putBoolean(id, true) else prefs.remove(id)
        prefs.apply()
    }

    /**
     * Records every live cloud alarm as coming from [uid] at its current mark,
     * then clears the marks.
     */
    @Synchronized
    fun forget(context: Context, uid: String) {
        val prefs = context.getSharedPreferences(FOREIGN, Context.MODE_PRIVATE).edit()
        // Carrying the origin forward lets the first delivery after sign-in
        // tell whether it comes from the same account.
        val origins = marks(context).filterValues { !it.removed }
        for ((id, mark) in origins) {
            prefs.remove(id).putString(id, Origin(uid, mark).encode())
        }
        prefs.apply()
        // Clearing the marks makes every later delivery count as newer, so origins are what decide
        // whether a row can be kept.
        prefs(context).edit().clear().apply()
    }

    private fun origins(context: Context): Map<String, Origin> =
        context.getSharedPreferences(FOREIGN, Context.MODE_PRIVATE).all
            .mapNotNull { (id, v) -> Origin.decode(v)?.let { id to it } }
            .toMap()

    /** Ids of alarms recorded by [forget] together with their origin. */
    fun foreign(context: Context): Set<String> =
        context.getSharedPreferences(FOREIGN, Context.MODE_PRIVATE).all.keys

    /** Stops tracking the origin and lock of [id]. */
    @Synchronized
    fun discard(context: Context, id: String) {
        dropForeign(context, id)
        setLocked(context, id, false)
    }

    private fun dropForeign(context: Context, id: String) {
        context.getSharedPreferences(FOREIGN, Context.MODE_PRIVATE).edit().remove(id).apply()
    }

    /** A live mark with its rev reset to 0; null for a missing or removed mark. */
    fun restored(stored: Mark?): Mark? = stored?.takeUnless { it.removed }?.copy(rev = 0)

    @Synchronized
    fun restore(context: Context, id: String) {
        restored(Mark.decode(prefs(context).getString(id, null)))
            ?.let { prefs(context).edit().putString(id, it.encode()).apply() }
        // The sync is requested even when nothing was held to reset.
        CloudSync.now(context)
    }

    /** Ids of live cloud alarms plus those recorded by [forget]. */
    fun fromCloud(context: Context): Set<String> =
        marks(context).filterValues { !it.removed }.keys +
            context.getSharedPreferences(FOREIGN, Context.MODE_PRIVATE).all.keys

    /**
     * Entries that are not strings, or do not decode, are left out.
     */
    fun marks(context: Context): Map<String, Mark> =
        prefs(context).all.mapNotNull { (id, v) ->
            Mark.decode(v as? String)?.let { id to it }
        }.toMap()

    /** Called whenever the cloud alarms held here change. */
    @Volatile
    var onChanged: (() -> Unit)? = null

    /** Treats an alarm that left a snapshot as removed at the mark held for it. */
    @Synchronized
    fun gone(context: Context, id: String) {
        val mark = Mark.decode(prefs(context).getString(id, null))
            ?: return // nothing held for this id
        // Reusing the held mark means this applies only while that mark is live.
        removed(context, id, mark.gen, mark.rev)
    }

    @Synchronized
    fun received(
        context: Context,
        id: String,
        gen: Long,
        rev: Int,
        state: String,
        alarm: JSONObject?,
        locked: Boolean? = null,
        // Whether a delivery without its body asks for a sync.
        fetchIfMissing: Boolean = true,
    ) {
        val prefs = prefs(context)
        val stored = Mark.decode(prefs.getString(id, null))
        val incoming = Mark(gen, rev, removed = false)
        val isForeign = id in foreign(context)
        val origin = origins(context)[id]

        when (val action = decide(stored, incoming, state, alarm)) {
            is Action.Ignore -> {
                Log.i(TAG, "alarm $id ${incoming.encode()} not newer than ${stored?.encode()}, ignored")
                // The same mark again can still change the lock flag; apply it
                // only while the mark is unchanged and the flag differs.
                if (stored == incoming && state == "active" && locked != null) {
                    val was = id in locked(context)
                    if (locked != was) {
                        setLocked(context, id, locked)
                        Scheduler.rescheduleAll(context)
                        onChanged?.invoke()
                    }
                }
            }
            is Action.Fetch -> {
                Log.i(TAG, "alarm $id ${incoming.encode()} came without its body, pulling it now")
                if (fetchIfMissing) CloudSync.now(context)
            }
            is Action.Remove -> {
                // Scheduler removal is skipped when nothing live is held and no origin was
                // recorded.
                if (stored?.removed == false || isForeign) {
                    Scheduler.remove(context, id)
                }
                prefs.edit().putString(id, incoming.copy(removed = true).encode()).apply()
                dropForeign(context, id)
                setLocked(context, id, false)
                CloudSync.unreport(context, id)
                onChanged?.invoke()
            }
            is Action.Arm -> try {
                // The lock is written before the body is applied, so it stays even if applying
                // throws.
                if (locked != null) setLocked(context, id, locked)

                val session = CloudSync.load(context)
                // Skip applying the body when the existing row already matches
                // this account and mark.
                val trusted = keepsRow(
                    origin, session?.uid, incoming, EngineDb.get(context).byId(id) != null,
                )
                if (!trusted) Scheduler.apply(context, action.alarm)
                // The mark is written only after the body applied without throwing, so after a
                // failure a later delivery at the same mark is still newer and is tried again.
                prefs.edit().putString(id, incoming.encode()).apply()
                dropForeign(context, id)
                CloudSync.report(context, id, gen, rev)
                onChanged?.invoke()
            } catch (e: Exception) {
                // A malformed body must not stop the alarms in the same snapshot.
                Log.e(TAG, "alarm $id ${incoming.encode()} is not a valid alarm here", e)
            }
        }
    }

    /** Applies a removal unless what is held is newer or already removed. */
    @Synchronized
    fun removed(context: Context, id: String, gen: Long, rev: Int) {
        val prefs = prefs(context)
        val stored = Mark.decode(prefs.getString(id, null))
        val incoming = Mark(gen, rev, removed = true)

        if (!removalApplies(stored, incoming)) {
            Log.i(TAG, "removal of $id ${incoming.encode()} is older than ${stored?.encode()}, ignored")
            return
        }

        // Past the check above, any held mark is live.
        if (stored != null || id in foreign(context)) {
            Scheduler.remove(context, id)
        }

        prefs.edit().putString(id, incoming.encode()).apply()
        dropForeign(context, id)
        setLocked(context, id, false)
        CloudSync.unreport(context, id)
        onChanged?.invoke()
    }

    /** The account and mark an alarm was held at, stored as "uid|mark". */
    data class Origin(val uid: String, val mark: Mark) {
        fun encode(): String = "$uid|${mark.encode()}"

        companion object {
            fun decode(v: Any?): Origin? {
                val s = v as? String ?: return null
                // The split is at the first bar only, so the mark part is everything after it.
                val parts = s.split("|", limit = 2)
                if (parts.size != 2) return null
                return Origin(parts[0], Mark.decode(parts[1]) ?: return null)
            }
        }
    }

    /** A revision of an alarm, stored as "gen:rev:removed". */
    data class Mark(val gen: Long, val rev: Int, val removed: Boolean) {
        /**
         * Gen is compared first and rev only breaks ties within a gen, so 2:0 is newer than 1:9.
         * The removed flag plays no part, and an equal mark is never newer.
         */
        fun isNewer(than: Mark?): Boolean {
            if (than == null) return true
            if (gen > than.gen) return true
            if (gen < than.gen) return false
            return rev > than.rev
        }

        fun encode() = "$gen:$rev:${if (removed) 1 else 0}"

        companion object {
            fun decode(s: String?): Mark? {
                val parts = s?.split(":") ?: return null
                if (parts.size != 3) return null
                // Only "1" means removed, and any other third field reads as live. A non-numeric
                // gen or rev makes the whole mark unreadable.
                return Mark(parts[0].toLongOrNull() ?: return null, parts[1].toIntOrNull() ?: return null, parts[2] == "1")
            }
        }
    }
}
