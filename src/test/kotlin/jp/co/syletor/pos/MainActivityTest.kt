/*
 * Drives MainActivity under Robolectric the way a user would, finding fields by hint and buttons
 * by label. It then checks the saved Prefs, the service start and stop intents the shadow
 * application records, the status text, the Bluetooth list, a test print to loopback port 9100 and
 * the string resources. JUnit builds a new instance, and so a fresh activity, for each test.
 */
package jp.co.syletor.pos

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup runs create, start and resume, so onCreate's permission request and onResume's first
     * status and Bluetooth list have already happened.
     */
    private val ui = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Lists parents before their children, in the order the views were added.
     */
    private fun views(v: View = ui.get().window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Matches the English half of the bilingual hints, so "key" finds the print key field and
     * "address" the printer address field.
     */
    private fun type(hint: String, text: String) = views().filterIsInstance<EditText>().first { "${it.hint}".contains(hint) }.setText(text)
    private fun tap(label: String) = views().filterIsInstance<Button>().first { "${it.text}".contains(label) }.performClick()
    /**
     * EditText and Button are TextViews too, so their text is searched as well.
     */
    private fun screen() = views().filterIsInstance<TextView>().joinToString("\n") { "${it.text}" }

    @Test fun saveStartsTheServiceStopStopsItClearEmptiesPrefs() {
        type("URL", "http://127.0.0.1:8080/print"); type("key", "k1"); type("Store", "Shibuya")
        tap("Save")
        assertEquals(listOf("http://127.0.0.1:8080/print", "k1", "Shibuya"), listOf(Prefs.url(app), Prefs.key(app), Prefs.store(app)))
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        tap("Stop")
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        tap("Clear")
        assertEquals(false, Prefs.configured(app))
        assertEquals("", Prefs.store(app))
        assertTrue(views().filterIsInstance<EditText>().all { it.text.isEmpty() })
    }

    @Test fun saveWithoutKeyStartsNothingAndSaysSo() {
        type("URL", "http://127.0.0.1:8080/print")
        tap("Save")
        // The click still calls PrintService.start, yet no start is recorded when the key is
        // missing.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(screen().contains("Setup incomplete"))
    }

    @Test fun bluetoothListAsksForPermissionThenShowsPairedPrintersOrWhyNot() {
        assertTrue(shadowOf(ui.get()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // Pausing and resuming runs listBt again; the adapter starts switched off, so the BT_OFF
        // reason is shown.
        ui.pause().resume()
        assertTrue(screen().contains(BtPrinter.reason(Exception("BT_OFF"))!!))
        shadowOf(adapter).setEnabled(true)
        val dev = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")
        shadowOf(dev).setName("TM-P20")
        shadowOf(adapter).setBondedDevices(setOf(dev))
        // Called directly, as the system would call it after the dialog, so the list is read again
        // now that devices are bonded.
        ui.get().onRequestPermissionsResult(MainActivity.REQ_BT, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(screen().contains("TM-P20  bt:00:11:22:AA:BB:CC"))
    }

    private fun result(): String {
        val all = views()
        val label = all[all.indexOfFirst { it is Button && "${it.text}".contains("Test print") } + 1] as TextView
        // Idles the main looper so the runOnUiThread posts run, trying up to 500 times with a 20
        // ms sleep, about ten seconds in all.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (label.text != "…") return "${label.text}"; Thread.sleep(20) }
        return "${label.text}"
    }

    @Test fun testPrintSendsTheRenderedTicketOrShowsTheError() {
        type("address", "127.0.0.1")
        // Uses port 9100 because testPrint always sends there.
        ServerSocket(9100, 1, InetAddress.getLoopbackAddress()).use { printer ->
            tap("Test print")
            val got = printer.accept().use { it.getInputStream().readBytes() }
            assertArrayEquals(EscPos.render(EscPos.testTicket("127.0.0.1", 42), Prefs.kanji(app)), got)
            assertEquals("OK", result())
        }
        // The listener is closed by now, so the same send is refused.
        tap("Test print")
        assertTrue(result().contains("refused"))
    }

    @Test fun eachStringResolves() {
        val want = mapOf(
            R.string.app_name to "Prime POS",
            R.string.print_bad_key to "印刷キーが拒否されました · The print key was refused",
            R.string.print_failed to "印刷できませんでした · Print failed",
            R.string.print_offline_prefix to "オフライン · Offline:",
            R.string.print_title to "印刷 · Printing",
            R.string.print_waiting to "注文を待っています · Waiting for orders",
        )
        // Comparing whole maps shows every missing or changed string in one failure.
        assertEquals(want, want.mapValues { app.getString(it.key) })
    }
}
