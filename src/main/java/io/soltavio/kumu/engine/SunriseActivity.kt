package io.soltavio.kumu.engine

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.soltavio.kumu.R
import io.soltavio.kumu.engine.schedule.Sunrise
import io.soltavio.kumu.engine.store.EngineDb
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/// The gradual wake: the screen brightens and warms across the last minutes
/// before the ring.
///
/// Brightness and colour come from painting the window every tick. It closes
/// when the ring time is reached, the user taps it, or the wake is no longer due.
class SunriseActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    private var ringAt = 0L
    private var startedAt = 0L
    private var code = -1

    private lateinit var root: LinearLayout
    private lateinit var clock: TextView
    private lateinit var remaining: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ringAt = intent.getLongExtra(EXTRA_AT, 0)
        code = intent.getIntExtra(EXTRA_CODE, -1)
        // Nothing to show once the ring time has passed.
        if (ringAt <= System.currentTimeMillis()) {
            finish()
            return
        }
        startedAt = System.currentTimeMillis()
        // Registered only after the past-ring check, so finishAll never points at an activity that
        // finished at once.
        current = WeakReference(this)

        // The activity methods exist from API 27, and older versions need the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        clock = TextView(this).apply {
            textSize = 72f
            typeface = Fonts.fredoka(this@SunriseActivity, 300)
            gravity = Gravity.CENTER
        }
        remaining = TextView(this).apply {
            textSize = 15f
            typeface = Fonts.rubik(this@SunriseActivity, 400)
            gravity = Gravity.CENTER
        }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(clock)
            addView(remaining)
            setOnClickListener { finish() }
        }
        setContentView(root)

        tick()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a later ring time replaces the current one.
        val at = intent.getLongExtra(EXTRA_AT, 0)
        // An equal or earlier ring time is ignored. startedAt is kept, so progress continues from
        // the first start.
        if (at > ringAt) {
            ringAt = at
            code = intent.getIntExtra(EXTRA_CODE, -1)
        }
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        if (now >= ringAt || !stillDue()) {
            finish()
            return
        }

        val t = Sunrise.progress(now, startedAt, ringAt)
        val warm = mix(0x0B1020, 0xFFC482, t)     // night to warm dawn
        val skyBottom = mix(0x14101A, 0xFF783C, t)

        root.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(warm, skyBottom),
        )

        // Text switches to dark once the background has brightened past t = 0.6.
        val ink = Color.parseColor(if (t > 0.6f) "#0b1020" else "#e8ecf8")
        clock.setTextColor(ink)
        remaining.setTextColor(ink)

        // Locale.ROOT keeps ASCII digits, and HH shows 24-hour time whatever the device locale.
        clock.text = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(now))
        // Rounds up to whole minutes, so the label never reads 0 while the ring is ahead. For
        // example, 61 s left gives (61000 + 59999) / 60000 = 2, and 1 ms left gives 1.
        val minutes = ((ringAt - now) + 59_999) / 60_000
        remaining.text = Widgets.localized(this).getString(R.string.sunrise_left, minutes.toInt())

        // Paint the window too, so the status and navigation bars follow.
        window.statusBarColor = warm
        window.navigationBarColor = skyBottom

        val attrs = window.attributes
        // This window brightness overrides the system setting only while this window is shown.
        attrs.screenBrightness = Sunrise.brightness(t)
        window.attributes = attrs

        handler.postDelayed({ tick() }, TICK_MS)
    }

    /** The database is authoritative: if the ring has moved or gone, the sunrise ends. */
    private fun stillDue(): Boolean = runCatching {
        // A missing row or a moved nextFire ends the sunrise. A failing read keeps it running, so
        // a database error cannot cut the wake short.
        EngineDb.get(this).byCode(code)?.nextFire == ringAt
    }.getOrDefault(true)

    private fun mix(a: Int, b: Int, t: Float): Int {
        fun ch(c: Int, shift: Int) = (c shr shift) and 0xff
        fun blend(x: Int, y: Int, shift: Int): Int {
            val vx = ch(x, shift)
            // Per channel, t = 0 gives a and t = 1 gives b. For example, 0x0B to 0xFF at t = 0.5
            // gives 11 + 244 × 0.5 = 133, truncated by toInt.
            return (vx + (ch(y, shift) - vx) * t).toInt()
        }
        return Color.rgb(blend(a, b, 16), blend(a, b, 8), blend(a, b, 0))
    }

    override fun onDestroy() {
        // Drops the pending tick so it cannot repaint or finish a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        // Clears only its own entry, because a newer instance may already have replaced it.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_AT = "kumu.ringAt"
        private const val EXTRA_CODE = "kumu.code"
        private const val TICK_MS = 5_000L

        /// Whatever is running is remembered so it can be closed when the wake is
        /// stopped from elsewhere.
        private var current: WeakReference<SunriseActivity>? = null

        fun intent(context: Context, code: Int, ringAt: Long): Intent =
            Intent(context, SunriseActivity::class.java)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_AT, ringAt)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun finishAll() {
            current?.get()?.finish()
            // Cleared so a repeat call does nothing.
            current = null
        }
    }
}
