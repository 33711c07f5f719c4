/*
 * Checks EscPos output byte for byte under Robolectric: render's line markers, blank-line handling
 * and cut, kanji mode and the yen sign, the drawer kick, raster image blocks and how many copies
 * sendNet writes. Expected arrays are built from ints with b and joined with +.
 */
package jp.co.syletor.pos

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosTest {
    /**
     * Each int keeps only its low byte, so values such as 0xfa fit.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private val init = b(0x1b, 0x40)
    private val cut = b(0x1d, 0x56, 66, 3)
    private val lf = b(0x0a)

    @Test fun renderWritesStylesBlankLinesAndTheCut() {
        val body = init +
            b(0x1b, 0x61, 1) + "A".toByteArray() + lf + b(0x1b, 0x61, 0) +
            b(0x1d, 0x21, 0x11) + "B".toByteArray() + lf + b(0x1d, 0x21, 0) +
            b(0x1d, 0x21, 0x01) + "C".toByteArray() + lf + b(0x1d, 0x21, 0) +
            b(0x1b, 0x45, 1) + "D".toByteArray() + lf + b(0x1b, 0x45, 0) +
            lf + "E".toByteArray() + lf
        // Each marker applies only to its own line, and the style is turned off again after that
        // line's feed. An empty line gives a bare feed, \r\n counts as one line end, and trailing
        // blank lines are dropped.
        val text = "[[CENTER]]A\n[[BIG]]B\n[[TALL]]C\n[[BOLD]]D\n\nE\r\n\n\n"
        assertArrayEquals(body + cut, EscPos.render(text, kanji = false))
        assertArrayEquals(body, EscPos.render(text, kanji = false, cut = false))
        // Text made only of blank or space lines gives just init, with no cut.
        assertArrayEquals(init, EscPos.render("\n \n", kanji = false))
    }

    @Test fun kanjiSelectsShiftJisAndYenPrintsAsBackslash() {
        assertArrayEquals(init + b(0x1c, 0x26, 0x1c, 0x43, 1) + "\\\\日本".toByteArray(charset("windows-31j")) + lf + cut,
            EscPos.render("¥￥日本"))
        assertArrayEquals(init + "\\1".toByteArray() + lf + cut, EscPos.render("¥1", kanji = false))
    }

    @Test fun drawerKicksAloneOrBeforeItsText() {
        val kick = b(0x1b, 0x70, 0, 0x19, 0xfa)
        // On its own, the kick gets no line feed and no cut.
        assertArrayEquals(init + kick, EscPos.render("[[DRAWER]]", kanji = false))
        assertArrayEquals(init + kick + "Hi".toByteArray() + lf + cut, EscPos.render("[[DRAWER]]Hi", kanji = false))
    }

    /** Checks the raster header against the rows after it; returns (row bytes, rows, black dots). */
    private fun raster(data: ByteArray): Triple<Int, Int, Int> {
        assertArrayEquals(b(0x1d, 0x76, 0x30, 0), data.copyOfRange(0, 4))
        val x = (data[4].toInt() and 0xff) + (data[5].toInt() and 0xff) * 256
        val y = (data[6].toInt() and 0xff) + (data[7].toInt() and 0xff) * 256
        assertEquals(8 + x * y, data.size)
        return Triple(x, y, data.drop(8).sumOf { Integer.bitCount(it.toInt() and 0xff) })
    }

    @Test fun imageLinesAreRasterWithAMatchingHeader() {
        val img = EscPos.render("[[IMG]]Total\t¥1,290", kanji = false, cut = false)
        // Skips the two init bytes. A width of 72 row bytes is 576 dots, and 384 dots give 48.
        val (x, _, dots) = raster(img.copyOfRange(2, img.size))
        assertEquals(72, x)
        assertTrue(dots > 50)
        assertEquals(48, raster(EscPos.raster("Total", 384, false, false, false)).first)
        val (_, rows, dashes) = raster(EscPos.raster("-", 576, false, false, false))
        assertEquals(24, rows)
        assertTrue(dashes in 100..1000)
    }

    @Test fun sendNetWritesTheDataCopiesTimesHeldToOneToFive() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            for ((copies, times) in listOf(2 to 2, 0 to 1, 9 to 5)) {
                val send = thread { EscPos.sendNet("127.0.0.1", printer.localPort, b(1, 2, 3), copies) }
                // Each round needs only one accept, and readBytes ends only when sendNet closes
                // the connection, so all copies go over one connection.
                assertArrayEquals((1..times).flatMap { listOf<Byte>(1, 2, 3) }.toByteArray(),
                    printer.accept().use { it.getInputStream().readBytes() })
                send.join()
            }
        }
    }
}
