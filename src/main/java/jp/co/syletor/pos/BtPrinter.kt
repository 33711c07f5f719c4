/*
 * Sends raw bytes to paired Bluetooth printers over RFCOMM and lists paired devices as JSON. A
 * printer address is "bt:" followed by a MAC, which mac normalizes. send checks the address,
 * permission and adapter state, then takes a per-MAC lock and opens a socket through connect's
 * fallback chain. It writes the data in chunks and closes the socket. Failures surface as
 * IOExceptions whose message is a BT_* token, which reason turns into bilingual text. The locks
 * map and the thread pool are shared by every caller.
 */
package jp.co.syletor.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

object BtPrinter {

    /**
     * The standard Serial Port Profile UUID, used by the first two socket attempts in connect.
     */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Accepts only uppercase hex, so it relies on mac having uppercased the input first.
     */
    private val MAC = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

    // one send at a time per printer (lock object keyed by MAC)
    private val locks = ConcurrentHashMap<String, Any>()
    /**
     * Runs each blocking socket connect so that connect can bound it with a timeout.
     */
    private val pool = Executors.newCachedThreadPool()

    fun isBt(address: String): Boolean = address.startsWith("bt:", ignoreCase = true)
    /**
     * Drops the first three characters whether or not isBt holds, so "bt: aa:bb:cc:dd:ee:ff"
     * becomes "AA:BB:CC:DD:EE:FF".
     */
    fun mac(address: String): String = address.substring(3).trim().uppercase()

    // ── permissions ────────────────────────────────────────────────────────
    fun hasPermission(c: Context): Boolean {
        // Below Android 12 there is no BLUETOOTH_CONNECT runtime permission, so access counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun adapter(c: Context): BluetoothAdapter? =
        (c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** List of already-paired devices → JSON, printer-like first. */
    fun paired(c: Context): String {
        val a = adapter(c)
        // The checks run in order (no adapter, no permission, adapter off), and each failure
        // returns an object with only an "error" key.
        if (a == null) return JSONObject().put("error", "none").toString()
        if (!hasPermission(c)) return JSONObject().put("error", "permission").toString()
        if (!a.isEnabled) return JSONObject().put("error", "off").toString()
        val arr = JSONArray()
        // Sorting by a Boolean in descending order puts true first, and the stable sort keeps the
        // adapter's order within each group.
        val devs = (a.bondedDevices ?: emptySet())
            .sortedByDescending { isPrinterLike(it) }
        for (d in devs) {
            arr.put(JSONObject().put("name", d.name ?: d.address).put("mac", d.address).put("printer", isPrinterLike(d)))
        }
        return JSONObject().put("devices", arr).toString()
    }

    private fun isPrinterLike(d: BluetoothDevice): Boolean {
        val major = d.bluetoothClass?.majorDeviceClass
        val n = (d.name ?: "").lowercase()
        // A device of the imaging class counts as a printer even if its name matches no keyword.
        if (major == BluetoothClass.Device.Major.IMAGING) return true
        // Substring match on the lowercased name, e.g. "TM-m30" becomes "tm-m30", which contains
        // "tm-".
        return listOf("print", "pos", "tm-", "rp-", "mpt", "sm-", "star", "epson", "sunmi", "xprinter", "pt-").any { n.contains(it) }
    }

    /** Connect (SPP) with fallbacks, copies × bytes, close. Throws a token reason (BT_*). */
    @Throws(IOException::class, InterruptedException::class)
    fun send(c: Context, address: String, data: ByteArray, copies: Int = 1, timeoutMs: Int = 8000) {
        val m = mac(address)
        if (!m.matches(MAC)) throw IOException("BT_ADDRESS")
        if (!hasPermission(c)) throw IOException("BT_PERMISSION")
        val a = adapter(c) ?: throw IOException("BT_NONE")
        if (!a.isEnabled) throw IOException("BT_OFF")
        val dev = a.getRemoteDevice(m)
        // With one lock per normalized MAC, sends to the same printer queue up while sends to
        // different printers run in parallel.
        val lock = locks.getOrPut(m) { Any() }
        synchronized(lock) {
            // Discovery can slow a connect; a failure to cancel it is ignored.
            try { a.cancelDiscovery() } catch (_: Exception) {}
            val sock = connect(dev, timeoutMs)
            try {
                val out: OutputStream = sock.outputStream
                // e.g. 0 copies becomes 1 and 9 becomes 5.
                val n = copies.coerceIn(1, 5)
                repeat(n) {
                    var i = 0
                    while (i < data.size) {
                        // 1200 bytes go out as 512, 512 and 176, with a 15 ms pause after each
                        // chunk but the last.
                        val len = minOf(512, data.size - i)
                        out.write(data, i, len)
                        out.flush()
                        i += len
                        if (i < data.size) Thread.sleep(15) // short pause between chunks
                    }
                }
                out.flush()
                // Waits before closing, e.g. 4000 bytes × 1 copy gives 4000/20+300 = 500 ms,
                // capped at 2500 ms.
                Thread.sleep((data.size * copies / 20 + 300).coerceAtMost(2500).toLong())
            } finally {
                // Runs in finally, so the socket is released even when a write throws.
                try { sock.close() } catch (_: Exception) {}
            }
        }
    }

    private fun connect(dev: BluetoothDevice, timeoutMs: Int): BluetoothSocket {
        // Tried in order: secure SPP, insecure SPP, then the reflective createRfcommSocket on
        // channel 1.
        val attempts = listOf<() -> BluetoothSocket>(
            { dev.createRfcommSocketToServiceRecord(SPP) },
            { dev.createInsecureRfcommSocketToServiceRecord(SPP) },
            { dev.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(dev, 1) as BluetoothSocket },
        )
        var lastErr: Exception? = null
        for (mk in attempts) {
            // If a factory fails, its error is recorded and the next factory is tried.
            val sock = try { mk() } catch (e: Exception) { lastErr = e; continue }
            val f: Future<*> = pool.submit { sock.connect() }
            try {
                f.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                return sock   // connected
            } catch (e: TimeoutException) {
                try { sock.close() } catch (_: Exception) {}
                f.cancel(true)
                // A timeout ends the whole chain at once, while other connect errors move on to
                // the next attempt.
                throw IOException("BT_TIMEOUT")
            } catch (e: Exception) {
                lastErr = e
                try { sock.close() } catch (_: Exception) {}
            }
        }
        // Reached only after every attempt failed; the last error is kept as the cause.
        throw IOException("BT_CONNECT", lastErr)
    }

    /** Map an exception to a human bilingual explanation. */
    fun reason(e: Exception): String? = when (e.message ?: "") {
        "BT_NONE" ->      "この端末はBluetoothに対応していません · This device has no Bluetooth"
        "BT_OFF" ->       "Bluetoothがオフです · Bluetooth is off on this tablet"
        "BT_PERMISSION" -> "Bluetoothの許可がありません · Bluetooth permission is off (Settings → Apps → Prime POS → Nearby devices)"
        "BT_ADDRESS" ->   "Bluetoothプリンターの設定が正しくありません · Wrong Bluetooth printer setting"
        "BT_CONNECT", "BT_TIMEOUT" ->
            "Bluetoothプリンターにつながりません · Can't reach the Bluetooth printer (power on? paired with this tablet? close by?)"
        else -> null
    }
}
