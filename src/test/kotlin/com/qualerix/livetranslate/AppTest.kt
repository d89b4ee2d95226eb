/*
 * Drives the real MainActivity under Robolectric on a 480x480 screen and checks what it shows,
 * with SonioxStandIn, OpenAiStandIn and PhoneStandIn answering on loopback. Each test sets its
 * keys in Prefs and the servers' URLs first. Then start grants permissions, gives the network
 * internet and builds the activity. Key presses go in as down and up events, and until polls the
 * view tree in real time. The status, rows and menu getters read TextViews by position, so they
 * depend on the order of the content root's first two children. tearDown drops phone connections,
 * destroys the activity, shuts the servers and clears the mic source.
 */
package com.qualerix.livetranslate

import android.Manifest
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.qualerix.livetranslate.stubs.OpenAiStandIn
import com.qualerix.livetranslate.stubs.PhoneStandIn
import com.qualerix.livetranslate.stubs.SonioxStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The jobs through MainActivity, with the stand-ins on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h480dp-mdpi")
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()
    /**
     * Child 0 of the content root holds the caption area and child 1 the menu; the getters below
     * depend on this order.
     */
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    /**
     * The first TextView of the caption area is the status line; rows is every TextView after it,
     * so an empty caption row shows up as an empty string.
     */
    private val status get() = texts(root.getChildAt(0)).first().text.toString()
    private val rows get() = texts(root.getChildAt(0)).drop(1).map { it.text.toString() }
    /**
     * Menu texts come in name and value order, so odd indexes such as menu[1] and menu[5] are the
     * values.
     */
    private val menu get() = texts(root.getChildAt(1)).map { it.text.toString() }
    private var soniox: SonioxStandIn? = null
    private var openai: OpenAiStandIn? = null
    /**
     * Every PhoneStandIn made by phone() lands here so tearDown can close its connection.
     */
    private val phones = ArrayList<PhoneStandIn>()

    /**
     * Keys and the Soniox and OpenAI URLs must be set before this, as setup() takes the activity
     * through create, start and resume; the 400 ms idle then lets its first looper work run.
     */
    private fun start(vararg granted: String) {
        shadowOf(app).grantPermissions(*granted)
        // Called before setup so the active network already reports internet capability when the
        // activity starts.
        giveInternet()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(400)
    }

    private fun stop() {
        // Null-safe, so a test that stopped the activity itself, or never started it, still tears
        // down.
        controller?.run { pause().stop().destroy() }
        controller = null
    }

    @After
    fun tearDown() {
        // Phones are dropped before the activity is destroyed, and the mic source is cleared last
        // so the source provider does not carry into the next test.
        phones.forEach { it.drop() }
        stop()
        soniox?.shutdown()
        openai?.shutdown()
        ShadowAudioRecord.clearSource()
    }

    private fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // The 350 ms pause lets the key's looper work run, and it spaces presses wider than the
        // 100 to 200 ms gaps that KeyInputTest shows being filtered.
        idle(350)
    }

    private fun until(what: String, done: () -> Boolean) {
        // The 15 s limit is real time; each pass advances the main looper 50 ms through idle, and
        // a timeout names what was awaited along with the current status and rows.
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; status '$status', rows $rows" }
            idle(50)
        }
    }

    /** The Soniox stand-in hears 1.5 s of voice, then 1 s of silence, over and over. */
    private fun speak(key: String) {
        // The server accepts only key and plays the one phrase with its translation; its URL goes
        // into SonioxDirectSession before the activity starts.
        soniox = SonioxStandIn(key, listOf("Hello there" to "안녕하세요")).also { SonioxDirectSession.url = it.url }
        var t = 0L
        // feedMic sleeps size/16 ms per read, so the mic runs at 16 samples per ms: the 24000
        // voiced samples of each 40000 last 1.5 s, and the 16000 silent ones last 1 s. The voice
        // is a sine of amplitude 6000 that steps 0.1 radian per sample.
        feedMic { if (t++ % 40000 < 24000) (6000 * Math.sin(t / 10.0)).toInt().toShort() else 0 }
    }

    @Test
    fun withoutTheMicTheBandAsksAndAGrantStartsTheSession() {
        // No permission is granted, so the status and rows show the mic prompt.
        start()
        assertEquals("▲ 마이크 권한 없음", status)
        assertEquals(listOf("", "마이크 권한이 필요합니다", "탭해서 다시 요청"), rows)
        val asked = shadowOf(activity).lastRequestedPermission
        key(KeyEvent.KEYCODE_ENTER)
        // A tap on the prompt must issue a new permission request rather than leave the old one in
        // place.
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result is delivered by hand; with no Soniox key set, the session then stops at the
        // missing-key status.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until("the missing key") { status.contains("Soniox 키 없음 · 폰 리모컨에서 보내 주세요") }
        key(KeyEvent.KEYCODE_BACK)
        // BACK with the menu closed finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuOpensCyclesTheModeAndCloses() {
        start(Manifest.permission.RECORD_AUDIO)
        // DPAD_CENTER opens the menu with the cursor on its first row.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("▸ 표시 방식", "번역", "   번역 언어", "한국어"), menu.take(4))
        // A tap on the mode row steps Translate to Both and stores it in Prefs at once.
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals("원문+번역", menu[1])
        assertEquals(Mode.Both, Prefs(app).mode)
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, root.getChildAt(1).visibility)
        // With the menu closed, a tap does not reopen it, even 5.2 s later.
        key(KeyEvent.KEYCODE_ENTER)
        idle(5200)
        assertEquals(View.GONE, root.getChildAt(1).visibility)
    }

    @Test
    fun speechBecomesLiveCaptions() {
        Prefs(app).sonioxKey = "snx_test"
        speak("snx_test")
        start(Manifest.permission.RECORD_AUDIO)
        // The last row is the translation of the server's phrase, so the caption came through the
        // Soniox session.
        until("a caption") { rows.last() == "안녕하세요" }
        assertTrue(status, status.startsWith("● 번역  입력"))
    }

    @Test
    fun closedRowsAreRefinedWithAnOpenAiKey() {
        Prefs(app).sonioxKey = "snx_test"
        Prefs(app).openaiKey = "sk_test"
        speak("snx_test")
        // With a 500 ms reply delay, the refined text is the closed row's translation polished by
        // OpenAiStandIn, which here adds the final period.
        openai = OpenAiStandIn("sk_test", 500).also { OpenAiRefiner.url = it.url }
        start(Manifest.permission.RECORD_AUDIO)
        until("the refined row") { rows.last() == "안녕하세요." }
    }

    /** Opens the menu, asks for a code on the phone row and returns it. */
    private fun pairingCode(): String {
        // ENTER opens the menu here, and two DOWNs move to the third row, the phone row, whose
        // value is menu[5].
        key(KeyEvent.KEYCODE_ENTER)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("탭: 새 코드", menu[5])
        key(KeyEvent.KEYCODE_ENTER)
        // The tap puts a six-digit code into the phone row's value.
        return Regex("코드 (\\d{6})").find(menu[5])!!.groupValues[1]
    }

    private fun phone() = PhoneStandIn().also { phones += it }

    @Test
    fun phonePairsOverWifiAndSetsTheGlasses() {
        speak("snx_phone")
        start(Manifest.permission.RECORD_AUDIO)
        val code = pairingCode()
        val stranger = phone()
        // A wrong code, made of the real one with a prefix, must be refused.
        stranger.hello("x$code")
        until("the refusal") { stranger.received.any { it.optString("type") == "refused" } }
        val phone = phone()
        phone.hello(code)
        // A state message shows that pairing with the right code succeeded.
        until("the state") { phone.lastState != null }
        assertEquals("연결됨 · Wi-Fi", menu[5])
        // A set message changes mode, situation and terms together; the terms arrive as one
        // comma-separated string and are stored split.
        phone.send(JSONObject().put("type", "set").put("mode", "Dictation").put("situation", "a talk").put("terms", "Soniox, glasses"))
        until("the new mode") { phone.lastState!!.optString("mode") == "Dictation" }
        assertEquals("받아쓰기", menu[1])
        assertEquals("glasses", Situation.decode(Prefs(app).ctx).terms[1])
        phone.send(JSONObject().put("type", "display").put("fontSp", 99).put("offsetX", 500).put("offsetY", -500))
        // Out-of-range display values are clamped: fontSp 99 becomes 32, offsetX 500 becomes 29,
        // and offsetY -500 becomes -64.
        until("the clamped display") { phone.lastState!!.optInt("offsetX") == 29 }
        assertEquals(listOf(32f, 29, -64), Prefs(app).run { listOf(fontSp, offsetX, offsetY) })
        // The secret message stores the Soniox key, which speak made the one the server accepts,
        // so a Dictation session goes live.
        phone.send(JSONObject().put("type", "secret").put("soniox", "snx_phone"))
        until("a live session") { status.startsWith("● 받아쓰기") }
        assertEquals("snx_phone", Prefs(app).sonioxKey)
        // After a full restart, a hello with the token from the first welcome must be accepted
        // again, as a second welcome shows.
        stop()
        start(Manifest.permission.RECORD_AUDIO)
        phone.hello(null)
        until("the welcome back") { phone.received.count { it.optString("type") == "welcome" } == 2 }
        // The mode and the phone link both survive the restart.
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals(listOf("받아쓰기", "연결됨 · Wi-Fi"), listOf(menu[1], menu[5]))
    }

    @Test
    fun phonePairsOverBluetooth() {
        start(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val code = pairingCode()
        // A second of real time passes before hello, which reads the activity's Bluetooth listener
        // and fails if that listener is not open yet.
        idle(1000)
        phone().hello(code, activity)
        until("the Bluetooth peer") { menu[5] == "연결됨 · 블루투스" }
    }
}
