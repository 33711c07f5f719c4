/*
 * Stand-ins for the shop's printers. Each keeps the bytes of every print (one connection) in
 * memory and in a file of dir, and logs the size.
 * LanPrinter listens on a loopback port as a printer's port 9100 does.
 * BluetoothPrinter, under Robolectric, takes what the app writes to its RFCOMM socket: the shadowed
 * device hands every caller one shared socket, so this puts a fresh one there for each print and
 * collects its output in place of the shadow's pipe, which holds 1024 bytes.
 */
package stubs

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

abstract class StandInPrinter(private val dir: File, private val name: String) {
    val prints = CopyOnWriteArrayList<ByteArray>()

    protected fun keep(bytes: ByteArray) {
        val f = File(dir.apply { mkdirs() }, "$name-${prints.size + 1}.bin")
        f.writeBytes(bytes); prints += bytes
        println("printer $name: ${bytes.size} bytes → $f")
    }

    protected fun daemon(body: () -> Unit) = Thread(body, "printer-$name").apply { isDaemon = true; start() }
}

class LanPrinter(port: Int, dir: File) : StandInPrinter(dir, "lan") {
    private val server = ServerSocket(port, 10, InetAddress.getLoopbackAddress())
    val port get() = server.localPort

    init {
        daemon { while (!server.isClosed) runCatching { server.accept().use { keep(it.getInputStream().readBytes()) } } }
    }

    fun stop() = server.close()
}

class BluetoothPrinter(dir: File) : StandInPrinter(dir, "bt") {
    init {
        var next = socket()
        daemon {
            while (true) {
                val (sock, out) = next
                while (!sock.isConnected) Thread.sleep(20)
                while (sock.isConnected) Thread.sleep(20)
                next = socket()
                keep(out.toByteArray())
            }
        }
    }

    /** Puts a fresh socket where the shadowed device hands it out, collecting what is written to it. */
    private fun socket(): Pair<BluetoothSocket, ByteArrayOutputStream> {
        val out = ByteArrayOutputStream()
        val sock = Shadow.newInstanceOf(BluetoothSocket::class.java)
        shadowOf(sock).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = out.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun flush() {}
        })
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", sock)
        return sock to out
    }
}
