/*
 * Turns receipt text written in a small line protocol into ESC/POS printer bytes and delivers
 * them. render walks the text line by line and strips leading [[MARK]] tags into per-line style
 * flags. It then either emits encoded text wrapped in style on/off commands or hands [[IMG]] lines
 * to raster. raster draws the line on an Android bitmap, and bitmapBytes packs that bitmap into a
 * raster image command. send routes the finished bytes to BtPrinter or to a TCP socket, and
 * testTicket builds sample input for render.
 */
package jp.co.syletor.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.text.Normalizer

/**
 * Renders the line protocol into raw ESC/POS bytes and sends them to a
 * network or Bluetooth printer.
 */
object EscPos {
    private const val GS: Byte = 0x1d
    private const val ESC: Byte = 0x1b
    private const val FS: Byte = 0x1c

    private val SJIS: Charset = Charset.forName("windows-31j")
    private val MARK = Regex("^\\[\\[(CENTER|BIG|BOLD|DRAWER|TALL|IMG)]]")

    /**
     * Build the byte stream. [kanji] selects Shift_JIS text encoding instead of
     * ASCII. [widthDots] = printable dots used for [[IMG]] lines.
     */
    fun render(text: String, kanji: Boolean = true, cut: Boolean = true, widthDots: Int = 576): ByteArray {
        val out = ByteArrayOutputStream()
        var printed = false
        // ESC @ resets the printer first, so no style from an earlier job carries over.
        out.write(byteArrayOf(ESC, 0x40))
        if (kanji) out.write(byteArrayOf(FS, 0x26, FS, 0x43, 1))

        val clean = Normalizer.normalize(text, Normalizer.Form.NFC)
        // Trailing newlines are trimmed, so a final blank line does not produce an extra feed.
        for (raw in clean.replace("\r\n", "\n").trimEnd('\n').split("\n")) {
            val stripped = raw.trim()
            // A blank line feeds once only after printed output, so a run of blank lines gives a
            // single feed.
            if (stripped.isEmpty()) { if (printed) out.write(byteArrayOf(0x0a)); printed = false; continue }

            // The raw line is kept, so leading spaces still print; a tag preceded by whitespace is
            // not matched by the anchored regex and prints as text.
            var line = raw
            var center = false; var big = false; var bold = false; var drawer = false; var tall = false; var img = false
            // Strip leading [[MARK]] prefixes and collect their flags.
            while (true) {
                val m = MARK.find(line) ?: break
                when (m.groupValues[1]) {
                    "CENTER" -> center = true
                    "BIG" -> big = true
                    "BOLD" -> bold = true
                    "DRAWER" -> drawer = true
                    "TALL" -> tall = true
                    "IMG" -> img = true
                }
                line = line.substring(m.value.length)
            }
            if (drawer) out.write(drawerKick())
            // A drawer-only line opens the drawer without printing or feeding; a line with text
            // after the tag still prints that text.
            if (drawer && line.isEmpty()) continue
            if (img) {
                // For images, BIG and TALL both select the large font size.
                out.write(raster(line, widthDots, big || tall, bold, center)); printed = true
                continue
            }
            if (center) out.write(byteArrayOf(ESC, 0x61, 1))
            if (big) out.write(byteArrayOf(GS, 0x21, 0x11))
            else if (tall) out.write(byteArrayOf(GS, 0x21, 0x01))
            if (bold) out.write(byteArrayOf(ESC, 0x45, 1))
            out.write(encode(line, kanji)); out.write(0x0a); printed = true
            if (center) out.write(byteArrayOf(ESC, 0x61, 0))
            // Styles are switched off right after the line feed, so each tag affects only its own
            // line.
            if (big || tall) out.write(byteArrayOf(GS, 0x21, 0))
            if (bold) out.write(byteArrayOf(ESC, 0x45, 0))
        }
        // The cut is added only when the last line handled left printed true.
        if (cut && printed) out.write(byteArrayOf(GS, 0x56, 66, 3))
        return out.toByteArray()
    }

    /** Draw one line as a full-width bitmap: left text (wrapped) plus an optional
     * right column after a TAB. Returns raster bytes. */
    fun raster(line: String, widthDots: Int, large: Boolean, bold: Boolean, center: Boolean): ByteArray {
        // Width is clamped to 256..832 and rounded down to a multiple of 8, because each raster
        // byte packs 8 pixels. For example, 580 becomes 576, giving a margin of 8.
        val w = (widthDots.coerceIn(256, 832) / 8) * 8
        val margin = w / 72f
        // A lone "-" becomes a dashed separator.
        if (line == "-") {
            // At width 576 the separator is 24 dots tall, with 4-dot dashes every 8 dots drawn at
            // y 12.
            val hpx = (w / 24f).toInt()
            return bitmapBytes(w, hpx) { c ->
                val p = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
                val y = w / 48f; var x = margin
                while (x < w - margin) { c.drawLine(x, y, minOf(x + 3f, w - margin), y, p); x += 8f }
            }
        }
        // At width 576 the text size is about 27.4, or 46.08 when large.
        val size = w / (if (large) 12.5f else 21f)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = size
            typeface = Typeface.create(Typeface.DEFAULT, if (bold || large) Typeface.BOLD else Typeface.NORMAL)
        }
        if (line.isEmpty()) {
            return bitmapBytes(w, (paint.textSize * 0.6f).toInt()) { }
        }
        // Optional right column after a TAB (table header / row).
        val split = line.indexOf('\t')
        val left = if (split >= 0) line.substring(0, split) else line
        val right = if (split >= 0) line.substring(split + 1) else ""
        // The right column reserves its own width plus a gap of 0.8 of the text size.
        val rightW = if (right.isEmpty()) 0f else paint.measureText(right) + paint.textSize * 0.8f
        val lines = wrap(left, paint, w - 2 * margin - rightW)
        val fm = paint.fontMetrics
        val lh = (fm.descent - fm.ascent) * 1.08f
        // Adds 4 dots of padding; the first baseline sits 2 dots below the top.
        val hpx = (lines.size * lh + 4).toInt()
        return bitmapBytes(w, hpx) { c ->
            lines.forEachIndexed { i, s ->
                val y = -fm.ascent + 2 + i * lh
                // A centred line that is wider than the bitmap starts at 0.
                val x = if (center) ((w - paint.measureText(s)) / 2f).coerceAtLeast(0f) else margin
                c.drawText(s, x, y, paint)
            }
            if (right.isNotEmpty()) {
                val rx = w - margin - paint.measureText(right)
                // The right column shares the first line's baseline.
                c.drawText(right, rx, -fm.ascent + 2, paint)
            }
        }
    }

    private fun wrap(s: String, p: Paint, max: Float): List<String> {
        // Text that already fits is returned as one line.
        if (s.isEmpty() || p.measureText(s) <= max) return listOf(s)
        val out = ArrayList<String>(); var cur = StringBuilder()
        for (ch in s) {
            if (cur.isNotEmpty() && p.measureText(cur.toString() + ch) > max) {
                // wrap continuation, indented under the label
                val sp = cur.lastIndexOf(" ")
                // Breaks at the last space only if it lies past the middle of the current line,
                // and continues with a four-space indent. For example, at overflow "Chicken Tikka"
                // splits into "Chicken" and "    Tikka".
                if (sp > cur.length/2 && ch != ' ') { out.add(cur.substring(0, sp)); cur = StringBuilder("    " + cur.substring(sp+1)) } else { out.add(cur.toString()); cur = StringBuilder("    ") }
            }
            cur.append(ch)
        }
        // A leftover that holds only the indent is dropped.
        if (cur.isNotBlank()) out.add(cur.toString())
        return out
    }

    private fun bitmapBytes(w: Int, hIn: Int, draw: (Canvas) -> Unit): ByteArray {
        // Height is at least 4 dots, so an empty draw still yields a valid image.
        val h = hIn.coerceAtLeast(4)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        draw(c)
        val rowBytes = w / 8
        val out = ByteArrayOutputStream()
        // GS v 0 header: width in bytes, then height in dots, each low byte first. For 576×300
        // this gives 72,0 and 44,1.
        out.write(byteArrayOf(GS, 0x76, 0x30, 0, rowBytes.toByte(), (rowBytes shr 8).toByte(), h.toByte(), (h shr 8).toByte()))
        val px = IntArray(w)
        for (y in 0 until h) {
            bmp.getPixels(px, 0, w, 0, y, w, 1)
            for (bx in 0 until rowBytes) {
                var b = 0
                for (bit in 0 until 8) {
                    val p = px[bx * 8 + bit]
                    // alpha-aware luminance: dim backgrounds/grey become white (no dark smears)
                    val lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                    // For example, mid grey 128 becomes black, while 200 stays white.
                    if (Color.alpha(p) > 80 && lum < 170) b = b or (0x80 shr bit)
                }
                out.write(b)
            }
        }
        bmp.recycle()
        return out.toByteArray()
    }

    /** Cash-drawer kick command. */
    fun drawerKick(): ByteArray = byteArrayOf(ESC, 0x70, 0, 0x19, 0xFA.toByte())

    /** Byte-level text, Shift_JIS when [kanji] is set, ASCII otherwise. */
    private fun encode(s: String, kanji: Boolean): ByteArray {
        // ¥ (U+00A5, U+FFE5) → backslash.
        val t = s.replace('¥', '\\').replace('￥', '\\')
        // Characters the charset cannot map become its replacement bytes.
        return if (kanji) t.toByteArray(SJIS) else t.toByteArray(Charsets.US_ASCII)
    }

    /** Send [data] to a Bluetooth printer or, otherwise, over TCP (port 9100 by default). */
    fun send(c: Context, address: String, port: Int, data: ByteArray, copies: Int = 1, timeoutMs: Int = 5000) {
        // Bluetooth gets a timeout of at least 8000 ms, and a port of 0 or less falls back to
        // 9100.
        if (BtPrinter.isBt(address)) BtPrinter.send(c, address, data, copies, maxOf(timeoutMs, 8000))
        else sendNet(address, if (port > 0) port else 9100, data, copies, timeoutMs)
    }

    /** Open a TCP socket and write [data] [copies] times (1..5), then flush. */
    fun sendNet(ip: String, port: Int, data: ByteArray, copies: Int = 1, timeoutMs: Int = 5000) {
        // use closes the socket even if connect or a write throws.
        Socket().use { s ->
            s.connect(InetSocketAddress(ip, port), timeoutMs)
            s.soTimeout = timeoutMs
            val o = s.getOutputStream()
            // For example, 0 copies sends 1 and 10 sends 5; the copies are sent back to back, each
            // with its own cut.
            val n = copies.coerceIn(1, 5)
            repeat(n) { o.write(data) }
            o.flush()
        }
    }

    /** A test ticket in the line protocol. */
    fun testTicket(name: String, width: Int): String {
        // For example, a width of 80 gives 64 hyphens and 10 gives 24; the rule prints as plain
        // text.
        val rule = "-".repeat(width.coerceIn(24, 64))
        return listOf(
            "[[CENTER]][[BIG]]Prime POS",
            "[[CENTER]]テスト印刷 Test print",
            rule,
            name,
            "日本語の印字テスト：バターチキン ¥1,290",
            "English: Butter Chicken x 2",
            rule,
            "[[CENTER]][[BOLD]]OK",
        ).joinToString("\n")
    }
}
