/*
 * Keeps the server URL, key and store name in a private "print" preferences file, along with a
 * kanji flag that defaults on. configured requires both the URL and the key.
 */
package jp.co.syletor.pos

import android.content.Context
import android.content.SharedPreferences

/** Per-device printing config stored in SharedPreferences. */
object Prefs {
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("print", Context.MODE_PRIVATE)

    fun url(c: Context): String = sp(c).getString("url", "") ?: ""
    fun key(c: Context): String = sp(c).getString("key", "") ?: ""
    fun store(c: Context): String = sp(c).getString("store", "") ?: ""
    /** Japanese (Shift_JIS) text mode. Default ON. */
    fun kanji(c: Context): Boolean = sp(c).getBoolean("kanji", true)

    fun configured(c: Context): Boolean = url(c).isNotEmpty() && key(c).isNotEmpty()

    fun save(c: Context, url: String, key: String, store: String) {
        sp(c).edit().putString("url", url).putString("key", key).putString("store", store).apply()
    }

    fun clear(c: Context) {
        // Leaves the kanji setting in place.
        sp(c).edit().remove("url").remove("key").remove("store").apply()
    }
}
