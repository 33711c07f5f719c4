/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: a Builder with
 * only the members PrintService calls, handing each on to android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
            else @Suppress("DEPRECATION") Notification.Builder(context)

        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { b.setOnlyAlertOnce(onlyAlertOnce) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun build(): Notification = b.build()
    }
}
