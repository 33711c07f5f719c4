/*
 * The start command's host (stubs/run), standing in for the shop's tablet: runs the app under
 * Robolectric, launches MainActivity and reads commands from standard input, one a line. It does
 * Android's part for PrintService (create and onStartCommand on a start; onDestroy on a stop or
 * stopSelf) and starts the stand-in print server and printers beside the app.
 * Settings (environment): PRINT_SERVER_PORT (8080), PRINT_KEY (demo-key), PRINTER_PORT (9100),
 * PRINTS_DIR (target/prints).
 */
package stubs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import jp.co.syletor.pos.MainActivity
import jp.co.syletor.pos.PrintService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h900dp")
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val env = System.getenv()
    private val dir = File(env["PRINTS_DIR"] ?: "target/prints")
    private val ui = Robolectric.buildActivity(MainActivity::class.java)
    private var service: ServiceController<PrintService>? = null
    private var starts = 0
    private var bt: BluetoothPrinter? = null
    private val bonded = HashSet<BluetoothDevice>()

    @Test fun run() {
        val server = PrintServer(env["PRINT_SERVER_PORT"]?.toInt() ?: 8080, env["PRINT_KEY"] ?: "demo-key")
        val lan = LanPrinter(env["PRINTER_PORT"]?.toInt() ?: 9100, dir)
        println("print server ${server.url} key ${env["PRINT_KEY"] ?: "demo-key"}; LAN printer 127.0.0.1:${lan.port}")
        ui.setup(); pump()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            println("> $line")
            when (cmd) {
                "type" -> find<EditText> { "${it.hint}".contains(arg.substringBefore(' '), true) }
                    ?.setText(arg.substringAfter(' ', ""))
                "tap" -> find<Button> { "${it.text}".contains(arg, true) }?.performClick()
                "show" -> show()
                "shot" -> shot(File(arg))
                "grant" -> grant()
                "wait" -> wait(arg.toDouble())
                "pair" -> pair(arg.substringBefore(' ').uppercase(), arg.substringAfter(' ', ""))
                "quit" -> break
                "" -> {}
                else -> println("commands: type FIELD TEXT, tap BUTTON, show, shot FILE, grant, wait SECONDS, pair MAC NAME, quit")
            }
            pump()
        }
        service?.destroy(); server.stop(); lan.stop()
    }

    /** Runs the main looper and does Android's part for the service's start and stop requests. */
    private fun pump() {
        val sa = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val started = sa.nextStartedService
            val stopped = sa.nextStoppedService
            if (started != null) {
                // Unlike Android, which passes each start's own Intent to onStartCommand, a
                // running service here gets the Intent of its first start again on every later
                // start. Only startId changes, and flags stay 0.
                service = (service ?: Robolectric.buildService(PrintService::class.java, started).create())
                    .startCommand(0, ++starts)
            }
            val s = service
            if (s != null && (stopped != null || shadowOf(s.get()).isStoppedBySelf)) {
                s.destroy(); service = null
                app.getSystemService(NotificationManager::class.java).cancel(PrintService.NOTE_ID)
            }
        } while (started != null || stopped != null)
    }

    private fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            pump(); Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun views(v: View = ui.get().window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> find(match: (T) -> Boolean): T? =
        views().filterIsInstance<T>().firstOrNull(match) ?: null.also { println("not found") }

    private fun show() {
        for (v in views()) when {
            v.visibility != View.VISIBLE -> {}
            v is EditText -> println("[${v.hint}] ${v.text}")
            v is Button -> println("(${v.text})")
            v is TextView && v.text.isNotEmpty() -> println(v.text)
        }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    private fun shot(file: File) {
        val v = ui.get().window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file (${v.width}×${v.height})")
    }

    /** The system's Allow on the Bluetooth permission dialog. */
    private fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val req = shadowOf(ui.get()).lastRequestedPermission ?: return println("nothing was asked")
        ui.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Pairing in the system's Bluetooth settings, then back to the app. */
    private fun pair(mac: String, name: String) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        bonded += ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) }
        shadowOf(adapter).setBondedDevices(bonded)
        if (bt == null) bt = BluetoothPrinter(dir)
        ui.pause().resume()
    }
}
