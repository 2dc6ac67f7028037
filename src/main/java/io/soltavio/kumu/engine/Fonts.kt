package io.soltavio.kumu.engine

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's typefaces, loaded from assets at a given variable-font weight and cached
 * per family and weight. A face that fails to load falls back to the system default,
 * bold from weight 600.
 */
object Fonts {

    fun fredoka(context: Context, weight: Int) = load(context, "Fredoka", weight)

    fun rubik(context: Context, weight: Int) = load(context, "Rubik", weight)

    private val cache = ConcurrentHashMap<String, Typeface>()

    /**
     * For example, Rubik at 500 is cached as "Rubik-500".
     */
    private fun load(context: Context, family: String, weight: Int): Typeface {
        val key = "$family-$weight"
        cache[key]?.let { return it }
        val face = runCatching {
            Typeface.Builder(context.assets, "fonts/$family.ttf")
                .setFontVariationSettings("'wght' $weight")
                .build()
        }.onFailure {
            Log.w(TAG, "font $family $weight unavailable, using the system font", it)
        }.getOrNull() ?: Typeface.create(
            Typeface.DEFAULT,
            if (weight >= 600) Typeface.BOLD else Typeface.NORMAL,
        )
        // When two threads race, the first stored face wins and both callers get it. Fallback
        // faces are cached too, so a failed load is not tried again.
        return cache.putIfAbsent(key, face) ?: face
    }
}
