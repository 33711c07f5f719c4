/*
 * Stand-in for the print server that PrintService polls: an HTTP server on this machine's loopback
 * serving exactly what PrintService asks. Every request needs the X-Print-Key header (else 403).
 *   GET  ?action=pending          → {"jobs":[…]} the jobs not yet acked or failed
 *   GET  ?action=ack&id=N / fail  → marks job N, answers {"ok":true}, logs it
 *   POST one job's JSON (the till) → stored under the next id, answers {"id":N}
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class PrintServer(port: Int, private val key: String) {
    private val jobs = LinkedHashMap<Int, JSONObject>()
    /** Job id → "ack" or "fail". */
    val done = LinkedHashMap<Int, String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}/print"

    init {
        http.createContext("/") { ex ->
            val (code, body) = synchronized(this) {
                val q = (ex.requestURI.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                val id = q["id"]?.toIntOrNull()
                when {
                    ex.requestHeaders.getFirst("X-Print-Key") != key -> 403 to JSONObject().put("error", "key")
                    ex.requestMethod == "POST" -> {
                        val n = (jobs.keys.maxOrNull() ?: 0) + 1
                        jobs[n] = JSONObject(ex.requestBody.reader().readText()).put("id", n)
                        println("print server: job $n received")
                        200 to JSONObject().put("id", n)
                    }
                    q["action"] == "pending" -> 200 to JSONObject().put("jobs", JSONArray(jobs.filterKeys { it !in done }.values))
                    (q["action"] == "ack" || q["action"] == "fail") && id in jobs -> {
                        done[id!!] = q["action"]!!
                        println("print server: job $id ${q["action"]}")
                        200 to JSONObject().put("ok", true)
                    }
                    else -> 400 to JSONObject().put("error", "request")
                }
            }
            val bytes = body.toString().toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
