package jp.co.syletor.pos

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.BluetoothPrinter
import stubs.LanPrinter
import stubs.PrintServer

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("prints").toFile()
    private val server = PrintServer(0, "k1")
    private val lan = LanPrinter(0, dir)
    private var service: ServiceController<PrintService>? = null
    /**
     * The socket is bound and closed at once, which leaves a port that nothing listens on, so
     * connecting to it is refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @After fun stop() { service?.destroy(); server.stop(); lan.stop(); dir.deleteRecursively() }

    /**
     * The server numbers jobs from 1, so a test's first post becomes job 1.
     */
    private fun post(ip: String, port: Int, copies: Int = 1) = (URL(server.url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; setRequestProperty("X-Print-Key", "k1")
        outputStream.use { it.write("""{"printer":{"name":"Kitchen","ip":"$ip","port":$port,"copies":$copies},"text":"Order 12","table":"5"}""".toByteArray()) }
        assertEquals(200, responseCode)
    }

    /** Starts the service as Android does and waits until [done]. */
    private fun start(url: String = server.url, key: String = "k1", done: () -> Boolean) {
        service?.destroy()
        // lastStatus outlives each service, so it is reset here; the done checks wait for it to
        // become non-empty.
        PrintService.lastStatus = ""
        Prefs.save(app, url, key, "Shibuya")
        service = Robolectric.buildService(PrintService::class.java).create().startCommand(0, 1)
        // Waits at most ten seconds; on a timeout the assertion fails with the last status as its
        // message.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(PrintService.lastStatus, done())
    }

    @Test fun lanJobIsPrintedCopiesTimesInTheSavedTextModeAndAcked() {
        post("127.0.0.1", lan.port, copies = 2)
        // Written straight into the prefs file named print before the start, so the job renders
        // without kanji.
        app.getSharedPreferences("print", Context.MODE_PRIVATE).edit().putBoolean("kanji", false).apply()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun note() = "${nm.getNotification(PrintService.NOTE_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)}"
        start { lan.prints.size == 1 && note().startsWith("✓") }
        assertEquals(mapOf(1 to "ack"), server.done)
        val data = EscPos.render("Order 12", kanji = false)
        // Both copies arrive in one connection, and LanPrinter keeps that connection as one print.
        assertArrayEquals(data + data, lan.prints[0])
        for (s in listOf(PrintService.lastStatus, note())) {
            // The status and the notification share one form: ✓, the printer name, and T plus the
            // table, so T5 for table 5.
            assertTrue(s, s.startsWith("✓") && s.contains("Kitchen") && s.endsWith("T5"))
        }
    }

    @Test fun jobWhosePrinterDoesNotAnswerIsFailed() {
        post("127.0.0.1", closedPort)
        start { PrintService.lastStatus.isNotEmpty() }
        assertEquals(mapOf(1 to "fail"), server.done)
        // A failure reads ⚠ name (ip) followed by print_failed, a colon and the exception message.
        assertTrue(PrintService.lastStatus.startsWith("⚠ Kitchen (127.0.0.1) ${app.getString(R.string.print_failed)}: Connection refused"))
    }

    @Test fun wrongKeyAndUnreachableServerShowInTheStatus() {
        start(key = "bad") { PrintService.lastStatus.isNotEmpty() }
        assertTrue(PrintService.lastStatus.contains(app.getString(R.string.print_bad_key)))
        start(url = "http://127.0.0.1:$closedPort/print") { PrintService.lastStatus.isNotEmpty() }
        assertTrue(PrintService.lastStatus.startsWith("⚠ ${app.getString(R.string.print_offline_prefix)} "))
        // The second start reset lastStatus, so the earlier bad key message is gone.
        assertTrue(!PrintService.lastStatus.contains(app.getString(R.string.print_bad_key)))
    }

    @Test fun serviceStopsItselfWhenUrlOrKeyIsCleared() {
        start { PrintService.lastStatus.isNotEmpty() }
        Prefs.clear(app)
        val self = shadowOf(service!!.get())
        // Polls for up to about six seconds.
        for (i in 0..300) if (!self.isStoppedBySelf) Thread.sleep(20)
        assertTrue(self.isStoppedBySelf)
    }

    @Test fun bluetoothSendDeliversEveryByteAndErrorsHaveReasons() {
        // 3000 bytes is more than the shadow's 1024-byte pipe holds, which is why
        // BluetoothPrinter's own stream is used.
        val data = ByteArray(3000) { it.toByte() }
        fun reason(address: String) = BtPrinter.reason(runCatching { BtPrinter.send(app, address, data) }.exceptionOrNull() as Exception)!!
        // The checks come in this order: a bad address first, then the missing permission, then
        // Bluetooth being off.
        assertTrue(reason("bt:zz").contains("Wrong Bluetooth printer setting"))
        assertTrue(reason("bt:00:11:22:aa:bb:cc").contains("Bluetooth permission is off"))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        assertTrue(reason("bt:00:11:22:aa:bb:cc").contains("Bluetooth is off"))
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")))
        // Made after bonding; it puts a fresh socket where the shadowed device hands one out.
        val printer = BluetoothPrinter(dir)
        BtPrinter.send(app, "bt:00:11:22:aa:bb:cc", data)
        // send may return before the printer's thread sees the socket close, so this polls.
        for (i in 0..100) if (printer.prints.isEmpty()) Thread.sleep(20)
        assertArrayEquals(data, printer.prints.single())
    }
}
