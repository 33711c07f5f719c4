/*
 * Runs a foreground service that polls a print server over HTTP for pending jobs, passes each
 * job's text through EscPos.render and EscPos.send to the printer, and reports ack or fail back to
 * the server. onStartCommand puts the service in the foreground, takes CPU and Wi-Fi locks and
 * starts a single daemon thread running loop. onDestroy clears the alive flag, interrupts that
 * thread and releases both locks. Every outcome goes through status, which updates the ongoing
 * notification and stores the text in the shared lastStatus that loop reads back.
 */
package jp.co.syletor.pos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class PrintService : Service() {

    /**
     * Written on the main thread and read by the worker thread, hence volatile; it also stops
     * repeated start requests from creating a second worker.
     */
    @Volatile private var alive = false
    private var worker: Thread? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val mgr = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "Printing / 印刷", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = note(getString(R.string.print_waiting))
        // startForeground runs on every start request so the notification is refreshed, even when
        // the worker already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTE_ID, n)
        }
        if (!alive) {
            alive = true
            running = true

            // Keep the CPU and the Wi-Fi radio awake for the whole session.
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "primepos:print").apply {
                // Not reference-counted, so the single release in onDestroy frees it however many
                // times acquire ran.
                setReferenceCounted(false); acquire()
            }
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "primepos:print").apply {
                setReferenceCounted(false); acquire()
            }

            worker = Thread({ loop() }, "print-loop").apply {
                isDaemon = true; start()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        alive = false
        running = false
        worker?.interrupt()
        try { wake?.release() } catch (_: Exception) {}
        try { wifi?.release() } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun loop() {
        var idle = 0
        // The loop ends when alive is cleared, when the thread is interrupted, or when the URL or
        // key is missing, in which case the service stops itself.
        while (alive) {
            val url = Prefs.url(this)
            val key = Prefs.key(this)
            if (url.isEmpty() || key.isEmpty()) {
                stopSelf(); return
            }
            try {
                val resp = http("$url?action=pending", key)
                val jobs = resp.optJSONArray("jobs")
                if (jobs != null && jobs.length() > 0) {
                    idle = 0
                    for (i in 0 until jobs.length()) printJob(url, key, jobs.getJSONObject(i))
                } else {
                    idle++
                    if (lastStatus.isEmpty() || lastStatus.startsWith("⚠ ${getString(R.string.print_offline_prefix)}")) {
                        status(getString(R.string.print_waiting))
                    }
                }
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                // A network or HTTP error leaves idle unchanged, so the polling interval stays as
                // it was.
                status("⚠ ${getString(R.string.print_offline_prefix)} ${e.message ?: e.javaClass.simpleName}")
            }
            // After more than 100 empty polls in a row, polling slows from 2.5 s to 5 s; any batch
            // of jobs resets idle to 0.
            try { Thread.sleep(if (idle > 100) 5000L else 2500L) } catch (_: InterruptedException) { return }
        }
    }

    private fun printJob(url: String, key: String, job: JSONObject) {
        val jid = job.getInt("id")
        val p = job.getJSONObject("printer")
        val pname = p.optString("name", "Printer")
        val ip = p.getString("ip")
        val port = p.optInt("port", 9100)
        try {
            // A width of 32 columns or fewer selects 384 dots; the default of 42 selects 576.
            val dots = if (p.optInt("width", 42) <= 32) 384 else 576
            val data = EscPos.render(job.optString("text", ""), Prefs.kanji(this), widthDots = dots)
            EscPos.send(this, ip, port, data, copies = p.optInt("copies", 1))
            // The ack is sent only after send returns; if the ack itself throws, the catch reports
            // fail for the same job.
            http("$url?action=ack&id=$jid", key)
            val t = SimpleDateFormat("HH:mm", Locale.JAPAN).format(Date())
            val tbl = job.optString("table", "")
            // A JSON null table can come back from optString as the text null, so it is filtered
            // out like an empty one.
            status("✓ $t  $pname" + if (tbl.isNotEmpty() && tbl != "null") "  ·  T$tbl" else "")
        } catch (e: Exception) {
            try { http("$url?action=fail&id=$jid", key) } catch (_: Exception) {}
            val route = if (BtPrinter.isBt(ip)) "(Bluetooth) " else "($ip) "
            status("⚠ $pname $route${getString(R.string.print_failed)}: ${BtPrinter.reason(e) ?: e.message ?: ""}")
        }
    }

    private fun http(u: String, key: String): JSONObject {
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "PrimePOSApp/" + BuildConfigHelper.version(this))
        c.setRequestProperty("X-Print-Key", key)
        c.setRequestProperty("X-Print-Caps", "cut,tall,img,rcpt")
        try {
            val code = c.responseCode
            // The error body is read as well, but a non-2xx code throws before any parsing: 403
            // gives the bad-key message, other codes give HTTP and the code. A 2xx body that is
            // not a JSON object also throws.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code == HttpURLConnection.HTTP_FORBIDDEN) throw IllegalStateException(getString(R.string.print_bad_key))
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            return JSONObject(text)
        } finally { c.disconnect() }
    }

    private fun status(s: String) {
        lastStatus = s
        getSystemService(NotificationManager::class.java).notify(NOTE_ID, note(s))
    }

    private fun note(text: String): Notification {
        // The fixed request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent that opens MainActivity.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_print)
            .setContentTitle("${getString(R.string.print_title)} · ${Prefs.store(this)}")
            .setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        const val CHANNEL = "printing"
        const val NOTE_ID = 7
        /**
         * Set true when the worker starts and false in onDestroy, so other code can read the
         * service state without binding.
         */
        @Volatile var running = false
        @Volatile var lastStatus = ""

        fun start(ctx: Context) {
            if (!Prefs.configured(ctx)) return
            val i = Intent(ctx, PrintService::class.java)
            // From API 26, startForegroundService requires the service to call startForeground,
            // which onStartCommand does before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, PrintService::class.java)) }
    }
}
