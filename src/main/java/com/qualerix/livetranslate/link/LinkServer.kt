package com.qualerix.livetranslate.link

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The phone remote's link, over Wi-Fi (TCP) and Bluetooth (RFCOMM), one JSON object per line.
 * A phone says hello with the menu's pairing code or a token from an earlier pairing; it is
 * welcomed (with a new token when it paired by code) or refused. Only the last welcomed phone
 * stays connected. Listener calls come from the link's own threads.
 */
class LinkServer(private val context: Context, private val store: LinkStore, private val listener: Listener) {
    interface Listener {
        /** The pairing code to show, or null once it is used up. */
        fun onCode(code: String?)

        /** via is "bluetooth" or "wifi". */
        fun onPeer(connected: Boolean, via: String)

        fun onMessage(msg: JSONObject)

        fun onLog(text: String)
    }

    private class Peer(val via: String, val out: OutputStream, val conn: Closeable)

    @Volatile private var running = false
    @Volatile private var tcpServer: ServerSocket? = null
    @Volatile private var btServer: BluetoothServerSocket? = null
    private var code: String? = null
    private var peer: Peer? = null
    private val random = SecureRandom()
    /** Writes leave the caller's thread, which may be the UI thread. */
    private val writer = Executors.newSingleThreadExecutor()

    fun start() {
        running = true
        thread(name = "link-tcp") {
            try {
                val server = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(PORT))
                }
                tcpServer = server
                listener.onLog("link: listening on TCP port $PORT")
                while (running) {
                    val s = server.accept()
                    thread(name = "link-wifi") { serve(s.getInputStream(), s.getOutputStream(), s, "wifi") }
                }
            } catch (e: IOException) {
                if (running) listener.onLog("link: TCP stopped: $e")
            }
        }
        thread(name = "link-bt") { bluetooth() }
    }

    private fun bluetooth() {
        // BLUETOOTH_CONNECT may be granted after start(), so the listener waits for it.
        while (running && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            Thread.sleep(1000)
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (!running || adapter == null) return
        try {
            val server = adapter.listenUsingRfcommWithServiceRecord("LiveTranslate", SERVICE_UUID)
            btServer = server
            listener.onLog("link: listening on Bluetooth")
            while (running) {
                val s = server.accept()
                thread(name = "link-bt-peer") { serve(s.inputStream, s.outputStream, s, "bluetooth") }
            }
        } catch (e: Exception) {
            if (running) listener.onLog("link: Bluetooth stopped: $e")
        }
    }

    private fun serve(input: InputStream, out: OutputStream, conn: Closeable, via: String) {
        var me: Peer? = null
        try {
            val reader = input.bufferedReader()
            val token = reader.readLine()?.let { welcome(JSONObject(it)) }
            if (token == null) {
                write(out, JSONObject().put("type", "refused"))
                listener.onLog("link: refused a phone over $via")
                return
            }
            write(out, JSONObject().put("type", "welcome").put("token", token))
            me = Peer(via, out, conn)
            val before = synchronized(this) { peer.also { peer = me } }
            before?.conn?.close()
            listener.onLog("link: phone paired over $via")
            listener.onPeer(true, via)
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isNotBlank()) listener.onMessage(JSONObject(line))
            }
        } catch (e: Exception) {
            listener.onLog("link: $via connection ended: $e")
        } finally {
            try {
                conn.close()
            } catch (e: IOException) {
            }
            val gone = synchronized(this) { (me != null && peer === me).also { if (it) peer = null } }
            if (gone) {
                listener.onLog("link: phone gone from $via")
                listener.onPeer(false, via)
            }
        }
    }

    /** The token to welcome a hello with, or null to refuse it. A code works once. */
    private fun welcome(hello: JSONObject): String? {
        if (hello.optString("type") != "hello") return null
        val token = hello.optString("token")
        if (token.isNotEmpty()) return token.takeIf { store.has(it) }
        synchronized(this) {
            if (code == null || hello.optString("code") != code) return null
            code = null
        }
        listener.onCode(null)
        return ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { store.add(it) }
    }

    private fun write(out: OutputStream, msg: JSONObject) =
        synchronized(out) {
            out.write((msg.toString() + "\n").toByteArray())
            out.flush()
        }

    /** Sends one message to the connected phone, if any. */
    fun send(msg: JSONObject) {
        val p = synchronized(this) { peer } ?: return
        if (!running) return
        writer.execute {
            try {
                write(p.out, msg)
            } catch (e: IOException) {
                listener.onLog("link: send failed: $e")
            }
        }
    }

    /** This device's IPv4 addresses that a phone on the same network can reach. */
    fun addresses(): List<String> =
        try {
            NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
                .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress!! }
        } catch (e: Exception) {
            emptyList()
        }

    /** A fresh 6-digit pairing code, reported with onCode. */
    fun newCode() {
        val c = "%06d".format(random.nextInt(1000000))
        synchronized(this) { code = c }
        listener.onCode(c)
    }

    fun stop() {
        running = false
        for (c in listOf(tcpServer, btServer, synchronized(this) { peer }?.conn)) {
            try {
                c?.close()
            } catch (e: IOException) {
            }
        }
        writer.shutdown()
    }

    companion object {
        const val PORT = 47123
        val SERVICE_UUID: UUID = UUID.fromString("6c1b7e2a-94d3-4f0e-8a57-2d9f31c4b860")
    }
}
