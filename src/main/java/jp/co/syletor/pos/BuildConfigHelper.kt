package jp.co.syletor.pos

import android.content.Context

/** App version name, read from PackageManager; "1" when unavailable. */
object BuildConfigHelper {
    /**
     * A null versionName or any lookup failure gives "1".
     */
    fun version(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1"
    } catch (_: Exception) { "1" }
}
