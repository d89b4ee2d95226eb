/*
 * Runs a script of steps against the real MainActivity. run reads the file, strips "#" comments
 * and checks every first word against STEPS. It then feeds the mic from the mic buffer and hands
 * each line to step, wrapping any failure with the script's file name and line number. The steps
 * build up state in the fields, so keys and speech come first: start creates SonioxStandIn and
 * OpenAiStandIn once from them, and later starts reuse them. screen prints what the glasses show,
 * reading tones back from colours and sizes, and saves a PNG when -Dshots is set. idle, texts,
 * giveInternet and feedMic are shared with AppTest.
 */
package com.qualerix.livetranslate

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualerix.livetranslate.stubs.OpenAiStandIn
import com.qualerix.livetranslate.stubs.PhoneStandIn
import com.qualerix.livetranslate.stubs.SonioxStandIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * The start: Robolectric hosts the real MainActivity on a 480x480 screen like the glasses', with
 * the stand-ins on loopback, and follows the script given as -Dscript=FILE (README.md lists its
 * steps). Screens go to -Dshots=DIR as PNG. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Phrase pairs from speech steps, with the source before the "|" and the translation after it;
     * only pairs given before the first start reach SonioxStandIn.
     */
    private val speech = ArrayList<Pair<String, String>>()
    private var sonioxKey: String? = null
    private var openaiKey: String? = null
    private var soniox: SonioxStandIn? = null
    private var openai: OpenAiStandIn? = null
    /**
     * One phone serves the whole script and prints every line it receives.
     */
    private val phone = PhoneStandIn { println(it) }
    /**
     * The 16-bit samples of the mic step's file, with micAt as the read position into them.
     */
    private var mic: ShortArray = ShortArray(0)
    private var micAt = 0
    private var shots = 0
    /**
     * The active network as first seen, kept so that "network on" can restore it after "network
     * off".
     */
    private var savedNetwork: android.net.NetworkInfo? = null
    private val started = System.currentTimeMillis()

    @Test
    fun run() {
        val file = File(System.getProperty("script") ?: error("give the script as -Dscript=FILE"))
        // Blank and comment-only lines are dropped, but each kept pair holds its 1-based line in
        // the file for error messages.
        val steps = file.readLines().mapIndexedNotNull { i, raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@mapIndexedNotNull null
            val word = line.substringBefore(' ')
            require(word in STEPS) { "${file.name}:${i + 1}: unknown step '$line'" }
            i + 1 to line
        }
        // Robolectric's log output goes to the console, alongside the step and phone lines.
        ShadowLog.stream = System.out
        // The mic plays the `mic` file in real time, then silence.
        feedMic { if (micAt < mic.size) mic[micAt++] else 0 }
        try {
            for ((n, line) in steps) {
                println("> $line")
                try {
                    // The first word picks the step; the rest, which may be empty, is its
                    // argument.
                    step(line.substringBefore(' '), line.substringAfter(' ', "").trim())
                } catch (e: Exception) {
                    throw IllegalStateException("${file.name}:$n: $line: $e", e)
                }
            }
        } finally {
            // Cleanup runs even when a step fails, so the servers close and the mic source is
            // cleared.
            controller?.run { pause().stop().destroy() }
            soniox?.shutdown()
            openai?.shutdown()
            ShadowAudioRecord.clearSource()
        }
    }

    private fun step(word: String, arg: String) {
        val activity = controller?.get()
        when (word) {
            "speech" -> speech += arg.substringBefore('|').trim() to arg.substringAfter('|', "").trim()
            "soniox-key" -> sonioxKey = arg
            "openai-key" -> openaiKey = arg
            "mic" -> {
                val bytes = File(arg).readBytes()
                // Little-endian 16-bit PCM: the odd byte is the high half, and the even byte is
                // masked to stop sign extension, so the bytes 0x34, 0x12 become 0x1234. An odd
                // trailing byte is ignored.
                mic = ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xff)).toShort() }
                // Rewinds so the new file plays from its start.
                micAt = 0
            }
            "replay" -> {
                // Marks the app debuggable and copies the file into its external files dir as
                // replay.pcm, overwriting any earlier copy.
                app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
                File(arg).copyTo(File(app.getExternalFilesDir(null), "replay.pcm"), overwrite = true)
            }
            "grant" -> {
                // Both permissions are granted; if the activity made a request, that request then
                // gets a granted result for every permission it named.
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
                val request = activity?.let { shadowOf(it).lastRequestedPermission }
                if (request != null) {
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
            }
            "start" -> {
                // A start while an activity is running is a script error.
                check(activity == null) { "already started" }
                // The servers are made only on the first start, from the keys and speech given so
                // far; restarts keep them and their state.
                if (soniox == null) soniox = SonioxStandIn(sonioxKey, speech)
                if (openai == null) openai = OpenAiStandIn(openaiKey)
                SonioxDirectSession.url = soniox!!.url
                OpenAiRefiner.url = openai!!.url
                // The network is turned on only before the first start, so a later off survives a
                // restart.
                if (savedNetwork == null) network(true)
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                idle(100)
            }
            "stop" -> {
                controller?.run { pause().stop().destroy() }
                controller = null
            }
            "key" -> {
                // Names map through KEYS; an unknown name fails the step.
                val code = KEYS[arg] ?: error("no key '$arg'")
                checkNotNull(activity).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                idle(50)
            }
            "wait" -> idle(arg.toLong())
            "phone" ->
                when (arg.substringBefore(' ')) {
                    "pair" -> phone.hello(menuCode(checkNotNull(activity)), activity.takeIf { arg.endsWith(" bt") })
                    "token" -> phone.hello(null, checkNotNull(activity).takeIf { arg.endsWith(" bt") })
                    "drop" -> phone.drop()
                    else -> phone.send(JSONObject(arg))
                }
            "soniox" -> checkNotNull(soniox).drop()
            "network" -> network(arg == "on")
            "screen" -> screen(checkNotNull(activity))
        }
    }

    /** The device's active network, with internet, or none. */
    private fun network(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The first call saves the default network info; later calls only switch between it and
        // none.
        savedNetwork = savedNetwork ?: cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) savedNetwork else null)
        // Turning the network on also sets internet capability, since the active network changed.
        if (on) giveInternet()
    }

    private fun menuCode(activity: MainActivity): String {
        // Searches every text under the decor view, so the code is found wherever the menu shows
        // it.
        val menu = texts(activity.window.decorView).map { it.text.toString() }
        return menu.firstNotNullOfOrNull { Regex("코드 (\\d{6})").find(it)?.groupValues?.get(1) } ?: error("the menu shows no code")
    }

    private fun screen(activity: MainActivity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val caption = root.getChildAt(0) as CaptionView
        val menu = root.getChildAt(1)
        val all = texts(caption)
        // Elapsed time to one decimal: 12345 ms / 100 = 123, and 123 / 10.0 = 12.3 s.
        println("=== screen ${++shots} at ${(System.currentTimeMillis() - started) / 100 / 10.0} s")
        println("status: ${all[0].text}")
        // The body text size in pixels, from Prefs.fontSp; tone uses it to tell Source lines apart
        // by their smaller size.
        val bodyPx = Prefs(activity).fontSp * activity.resources.displayMetrics.scaledDensity
        for (tv in all.drop(1)) println("  %-6s| %s".format(tone(tv, bodyPx), tv.text))
        // The caption view's child 1 counts as dimmed when drawn below full alpha.
        println("dimmed: ${caption.getChildAt(1).alpha < 1f}")
        if (menu.visibility == View.VISIBLE) {
            // Menu texts alternate name and value, so each pair of two prints as one row.
            texts(menu).chunked(2).forEach { (name, value) -> println("menu: ${name.text} | ${value.text}") }
        }
        println("phone has: ${phone.lastState}")
        // Without -Dshots, the screen is only printed.
        val dir = System.getProperty("shots") ?: return
        val view = activity.window.decorView
        // The decor view is drawn into an ARGB bitmap; the NATIVE graphics mode makes this a real
        // drawing.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(dir).mkdirs()
        File(dir, "screen-$shots.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** CaptionView paints each tone in its own green and size, so the tone can be read back. */
    private fun tone(tv: TextView, size: Float): Tone =
        when {
            // The checks run in this order: empty, then the two greens, then size. A small line in
            // one of the greens therefore counts by its colour, and Old is what remains.
            tv.text.isEmpty() -> Tone.Blank
            tv.currentTextColor == Green.full -> Tone.Recent
            tv.currentTextColor == Green.body -> Tone.Open
            // Half a pixel of slack lets a float size equal to the body size count as body.
            tv.textSize < size - 0.5f -> Tone.Source
            else -> Tone.Old
        }

    companion object {
        /**
         * A script word not in this set fails at load, before any step runs.
         */
        private val STEPS = setOf("speech", "soniox-key", "openai-key", "mic", "replay", "grant", "start", "stop", "key",
            "wait", "phone", "soniox", "network", "screen")
        /**
         * The key names a script may use; tap sends ENTER.
         */
        private val KEYS = mapOf("tap" to KeyEvent.KEYCODE_ENTER, "up" to KeyEvent.KEYCODE_DPAD_UP,
            "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "back" to KeyEvent.KEYCODE_BACK)
    }
}

/** Lets ms of real time pass with the main looper following it. */
internal fun idle(ms: Long) {
    // Works in steps of 50 ms: each sleeps 50 ms of real time, then advances the main looper by 50
    // ms, so looper time tracks the wall clock. 120 ms takes three steps, and 0 takes none.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** The text views under v, in drawing order. */
internal fun texts(v: View): List<TextView> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

/** Gives the device's active network internet. */
internal fun giveInternet() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    // The capabilities hold internet only and are attached to whichever network is active now, so
    // this must run again after the active network changes.
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Feeds the app's AudioRecord in real time with the samples that next() gives. */
internal fun feedMic(next: () -> Short) =
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeps size/16 ms per read, so samples come at 16 per ms, 16 kHz in real time: a
                // 1600-sample read blocks for 100 ms. Below 16 samples, the division gives no
                // sleep.
                Thread.sleep(size / 16L)
                // next() is called once per sample, in order, on the thread that reads.
                for (i in 0 until size) data[offset + i] = next()
                return size
            }
        }
    }
