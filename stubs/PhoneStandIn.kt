// A stand-in for the phone remote: a client of LinkServer's protocol, over TCP on loopback or
// over Robolectric's Bluetooth shadows. It is no phone app; the tests and the start drive it.
package com.qualerix.livetranslate.stubs

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import com.qualerix.livetranslate.link.LinkServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlin.concurrent.thread

class PhoneStandIn(private val print: (String) -> Unit = {}) {
    /** The token of the last welcome, kept for the next hello. */
    @Volatile var token: String? = null
    @Volatile var lastState: JSONObject? = null
    /** Every line received, in order. */
    val received = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    private var out: OutputStream? = null
    private var conn: Closeable? = null

    /** Says hello with a code, or with the saved token when code is null, over TCP or Bluetooth. */
    fun hello(code: String?, activity: Activity? = null) {
        drop()
        if (activity == null) {
            val s = Socket("127.0.0.1", LinkServer.PORT)
            open(s.getInputStream(), s.getOutputStream(), s)
        } else {
            // Robolectric keeps no list of server sockets, so the app's listener is read from its fields.
            val link = activity.javaClass.getDeclaredField("link").apply { isAccessible = true }.get(activity)
            val server = LinkServer::class.java.getDeclaredField("btServer").apply { isAccessible = true }
                .get(link) as BluetoothServerSocket? ?: error("the Bluetooth listener is not open")
            val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
            val sock = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:AA:BB:CC"))
            val feeder = shadowOf(sock).inputStreamFeeder
            open(shadowOf(sock).outputStreamSink, feeder, feeder)
        }
        send(JSONObject().put("type", "hello").apply { if (code != null) put("code", code) else put("token", token) })
    }

    private fun open(input: InputStream, output: OutputStream, closer: Closeable) {
        out = output
        conn = closer
        thread(isDaemon = true, name = "phone") {
            try {
                input.bufferedReader().forEachLine { line ->
                    val msg = JSONObject(line)
                    received += msg
                    when (msg.optString("type")) {
                        "welcome" -> token = msg.getString("token")
                        "state" -> lastState = msg
                    }
                    print("phone < $line")
                }
            } catch (e: Exception) {
            }
            print("phone: connection closed")
        }
    }

    fun send(msg: JSONObject) {
        val o = out ?: error("no connection")
        o.write((msg.toString() + "\n").toByteArray())
        o.flush()
    }

    fun drop() {
        conn?.close()
        conn = null
        out = null
    }
}
