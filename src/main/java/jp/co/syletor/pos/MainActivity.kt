/*
 * Builds the whole screen in code as one vertical column inside a ScrollView. It holds fields
 * filled from Prefs, buttons that save the settings and start, stop or clear PrintService, a
 * status line, a list of paired Bluetooth printers and a test print. Each button runs its action,
 * then refreshes the status at once and again a second later. onResume and the answer to the
 * Bluetooth permission request redraw the status and the printer list. A test print renders
 * EscPos's test ticket and sends it on a worker thread, then posts the outcome back to the UI
 * thread.
 */
package jp.co.syletor.pos

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/** The one screen: print server setup, service start/stop, status, Bluetooth printers and a test print. */
class MainActivity : Activity() {

    /**
     * These are assigned in onCreate, and refresh and listBt read them, so neither may run
     * earlier.
     */
    private lateinit var url: EditText
    private lateinit var key: EditText
    private lateinit var store: EditText
    private lateinit var status: TextView
    private lateinit var bt: TextView
    private lateinit var address: EditText
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // Each helper adds its view to col as it makes it, so the call order below is the order on
        // screen; the tests find the result label as the view right after the test print button.
        fun field(hint: String, text: String = "") = EditText(this).apply {
            this.hint = hint; setText(text); setSingleLine(); col.addView(this)
        }
        fun label(text: String = "") = TextView(this).apply { this.text = text; col.addView(this) }
        fun button(text: String, click: () -> Unit) = Button(this).apply {
            this.text = text; setBackgroundColor(getColor(R.color.gold)); setTextColor(getColor(R.color.white))
            // The service starts or stops after the click, so the status is read again a second later.
            setOnClickListener { click(); refresh(); status.postDelayed({ refresh() }, 1000) }
            col.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 12 })
        }

        url = field("プリントサーバーURL · Print server URL", Prefs.url(this))
        key = field("印刷キー · Print key", Prefs.key(this))
        store = field("店舗名 · Store name", Prefs.store(this))
        button("保存 · Save") {
            Prefs.save(this, url.text.toString().trim(), key.text.toString().trim(), store.text.toString().trim())
            PrintService.start(this)
        }
        button("停止 · Stop") { PrintService.stop(this) }
        button("消去 · Clear") {
            // Stops the service before clearing the settings, and empties the fields too, so a
            // later Save does not store the old values again.
            PrintService.stop(this); Prefs.clear(this)
            url.setText(""); key.setText(""); store.setText("")
        }
        status = label().apply { setTextColor(getColor(R.color.green)) }

        label("Bluetoothプリンター · Bluetooth printers")
        bt = label()

        address = field("プリンターアドレス (IP / bt:MAC) · Printer address")
        button("テスト印刷 · Test print") { testPrint() }
        result = label()

        setContentView(ScrollView(this).apply { addView(col) })
        // Asks only when BLUETOOTH_CONNECT is not held; the answer comes back through
        // onRequestPermissionsResult with REQ_BT.
        if (!BtPrinter.hasPermission(this)) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQ_BT)
    }

    override fun onResume() {
        super.onResume()
        refresh(); listBt()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQ_BT) listBt()
    }

    private fun refresh() {
        val state = when {
            !Prefs.configured(this) -> "設定が未完了です · Setup incomplete (URL and key)"
            PrintService.running -> "● 稼働中 · Running"
            else -> "○ 停止中 · Stopped"
        }
        status.text = if (PrintService.lastStatus.isEmpty()) state else "$state\n${PrintService.lastStatus}"
    }

    private fun listBt() {
        val o = JSONObject(BtPrinter.paired(this))
        val devs = o.optJSONArray("devices")
        bt.text = when {
            // When there is no devices array, the error code becomes an exception message for
            // BtPrinter.reason, so error "off" is passed as BT_OFF; if reason gives null, the raw
            // error is shown.
            devs == null -> BtPrinter.reason(Exception("BT_" + o.optString("error").uppercase())) ?: o.optString("error")
            devs.length() == 0 -> "ペアリング済みの機器はありません · No paired devices"
            else -> (0 until devs.length()).joinToString("\n") {
                val d = devs.getJSONObject(it); "${d.getString("name")}  bt:${d.getString("mac")}"
            }
        }
    }

    private fun testPrint() {
        val a = address.text.toString().trim()
        result.text = "…"
        Thread {
            val msg = try {
                // The port is fixed at 9100; the address may be an IP or bt:MAC, as the field's
                // hint says.
                EscPos.send(this, a, 9100, EscPos.render(EscPos.testTicket(a, 42), Prefs.kanji(this)))
                "OK"
            } catch (e: Exception) { BtPrinter.reason(e) ?: e.message ?: e.javaClass.simpleName }
            runOnUiThread { result.text = msg }
        }.start()
    }

    companion object { const val REQ_BT = 1 }
}
