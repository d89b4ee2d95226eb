/*
 * Runs a live caption screen that records the microphone, streams the audio to a Soniox session
 * and feeds the recognized tokens through a CaptionPipeline into a CaptionView. A SessionControl
 * object turns each outside event into a list of Effects: permission grants, key lookups, socket
 * callbacks, backoff timers, menu choices and phone messages all produce them. run() carries these
 * Effects out on the main thread. After each batch, run() checks whether a new key fetch may start
 * and then refreshes the status line. Callbacks from the socket, the pipeline, the LinkServer and
 * the io executor are posted through the ui Handler before they touch any state. Renders are
 * throttled, and a half-second ticker dims idle captions and logs stats.
 */
package com.qualerix.livetranslate

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.qualerix.livetranslate.link.LinkServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.ln

class MainActivity : Activity() {
    /**
     * Chooses what a gesture means: PERMISSION waits for a microphone grant, LIVE shows captions,
     * and MENU moves through and activates the overlay menu.
     */
    private enum class Screen {
        PERMISSION,
        LIVE,
        MENU
    }

    private lateinit var prefs: Prefs
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Runs the FetchKey lookup off the main thread, and because it has a single thread, fetches
     * run one at a time in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * One HTTP client shared by every SonioxDirectSession and OpenAiRefiner; onDestroy shuts down
     * its dispatcher's executor.
     */
    private val http = SonioxDirectSession.newHttp()
    private val keys = KeyInput()
    /**
     * rebuildPipeline resets this whenever a new pipeline replaces the old one.
     */
    private val layout = CaptionLayout(true, false, true)

    private lateinit var caption: CaptionView
    private lateinit var menu: MenuView
    private var screen = Screen.LIVE
    private var menuIndex = 0
    private var control: SessionControl? = null
    /**
     * Volatile because the socket's token callback and the render path both read it, outside and
     * on the main thread.
     */
    @Volatile private var pipeline: CaptionPipeline? = null
    /**
     * Volatile because the audio callback reads it to forward PCM, while run() replaces or clears
     * it on the main thread.
     */
    @Volatile private var stream: SonioxDirectSession? = null
    /**
     * Holds fetched keys by session generation; Connect takes its own generation's entry and
     * clears the rest, so a key from an older generation is never used.
     */
    private val keysByGen = HashMap<Int, KeyResult.Ok>()
    /**
     * Latest failure reason, shown in shortened form by shortError and cleared when a socket
     * reports it is connected.
     */
    private var lastError = ""
    /** Caption offset bounds in dp, computed from the free panel margin. */
    private var maxOffsetX = 0
    private var maxOffsetY = 0

    /** RMS level of the last mic chunk, for the diag line and the status meter. */
    @Volatile private var micLevel = 0.0
    private var lastDiagAt = 0L

    /**
     * Each chunk's RMS goes into micLevel and the chunk goes to the current stream if there is
     * one; for example, samples 3 and 4 give sqrt((9 + 16) / 2) ≈ 3.54.
     */
    private val audio: AudioCapture by lazy {
        // Debuggable builds pass replay.pcm from the external files dir to the capture.
        val replay = if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            getExternalFilesDir(null)?.let { File(it, "replay.pcm") }
        } else {
            null
        }
        AudioCapture(replay) { pcm ->
            var sum = 0.0
            for (s in pcm) sum += s.toDouble() * s
            micLevel = Math.sqrt(sum / pcm.size)
            stream?.sendPcm(pcm)
        }
    }

    // -- phone link -----------------------------------------------------------------
    private var link: LinkServer? = null
    /**
     * phonePeer, phoneCode and phoneVia are set only from LinkServer callbacks and feed the phone
     * row of the menu.
     */
    private var phonePeer = false
    private var phoneCode: String? = null
    private var phoneVia: String = ""

    // -- dim + diagnostics ----------------------------------------------------------
    private var lastContentAt = System.currentTimeMillis()
    /**
     * Signature of the last three closed segments, used to tell a new finished line from an update
     * to open text.
     */
    private var lastClosedSignature = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops the display from sleeping while the activity is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        prefs = Prefs(this)
        // Builds the UI before begin(), because begin() and showPermission() both post work onto
        // caption.
        buildUi()
        if (hasMic()) {
            begin()
            requestBluetooth()
        } else {
            showPermission()
        }
        // The ticker starts even on the permission screen and reschedules itself every 500 ms
        // after the first second.
        ui.postDelayed(ticker, 1000)
    }

    override fun onDestroy() {
        // Drops every pending post first, so queued renders, backoff timers, menu timeouts and the
        // ticker never run against released resources.
        ui.removeCallbacksAndMessages(null)
        audio.stop()
        stream?.abort()
        pipeline?.close()
        link?.stop()
        io.shutdownNow()
        http.dispatcher.executorService.shutdown()
        super.onDestroy()
    }

    // -- UI built in code --

    private fun buildUi() {
        val root =
            FrameLayout(this).apply {
                setBackgroundColor(Color.BLACK)
                val metrics = resources.displayMetrics
                // Keeps a 480:352 band that is capped by the screen height; for example, a 480×480
                // px screen gives bandH = min(480, 352) = 352 and bandW = 422.
                val bandH = minOf(metrics.heightPixels, (metrics.widthPixels * 352f / 480f).toInt())
                val bandW = (metrics.widthPixels * 0.88f).toInt()
                val padHPx = (8 * metrics.density).toInt()
                val padTPx = (12 * metrics.density).toInt()
                // Half the free margin around the centered band, in dp, bounds the offsets.
                maxOffsetX = ((metrics.widthPixels - bandW) / 2 / metrics.density).toInt()
                maxOffsetY = ((metrics.heightPixels - bandH) / 2 / metrics.density).toInt()
                caption = CaptionView(this@MainActivity).apply {
                    setPadding(padHPx, padTPx, padHPx, padTPx)
                    // Re-render when the view's row count changes.
                    onRowsChanged = { render(force = true) }
                }
                addView(caption, FrameLayout.LayoutParams(bandW, bandH, Gravity.CENTER))
                // Stays hidden until openMenu makes it visible.
                menu = MenuView(this@MainActivity).apply { visibility = View.GONE }
                addView(
                    menu,
                    FrameLayout.LayoutParams(
                        (metrics.widthPixels * 0.86f).toInt(),
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    ),
                )
            }
        setContentView(root)
        applyDisplay()
    }

    private fun applyDisplay() {
        val d = resources.displayMetrics.density
        // Writes the clamped values back into prefs, so stored offsets never exceed the bounds
        // computed in buildUi, which must have run first.
        prefs.offsetX = prefs.offsetX.coerceIn(-maxOffsetX, maxOffsetX)
        prefs.offsetY = prefs.offsetY.coerceIn(-maxOffsetY, maxOffsetY)
        prefs.fontSp = prefs.fontSp.coerceIn(10f, 32f)
        // Offsets are stored in dp and converted to pixels with the density here.
        caption.translationX = prefs.offsetX * d
        caption.translationY = prefs.offsetY * d
        caption.setFontSize(prefs.fontSp)
        // Re-render once the view has picked up the new font size and offsets.
        caption.post { render(force = true) }
    }

    private fun hasMic(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun showPermission() {
        // Setting PERMISSION first makes render and updateStatus leave the status and message
        // alone.
        screen = Screen.PERMISSION
        caption.setStatus("▲ 마이크 권한 없음")
        caption.post {
            caption.message("마이크 권한이 필요합니다", "탭해서 다시 요청")
        }
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    private fun requestBluetooth() {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQ_BT)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a mic grant starts the session; the control == null check keeps begin() from
        // running twice if a grant arrives after the session already exists.
        if (requestCode == REQ_MIC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED && control == null) {
            begin()
            requestBluetooth()
        }
    }

    private fun begin() {
        screen = Screen.LIVE
        keys.arm()
        // Resume the last active mode when the saved mode is Off.
        val mode = if (prefs.mode == Mode.Off) prefs.lastActiveMode else prefs.mode
        control = SessionControl(mode, prefs.target, prefs.ctx)
        rebuildPipeline()
        // MicOn only when a mode is active; run() then asks control whether a key fetch may start.
        run(
            buildList {
                if (mode != Mode.Off) add(Effect.MicOn)
            },
        )
        // Started after control exists, because onPeer reads control to produce phone effects.
        startLink()
        caption.post { render(force = true) }
    }

    /**
     * Rebuild the pipeline only when the translate flag or target changed; otherwise
     * update situation and refiner in place.
     */
    private fun rebuildPipeline() {
        val c = control ?: return
        val want = c.want()
        val current = pipeline
        // If only the situation or the OpenAI key changed, the pipeline keeps its captions and
        // just takes the new values.
        if (current != null && current.translating == want.tr && current.target == c.target) {
            current.situation = Situation.decode(c.ctx).text
            current.refiner = refiner()
            return
        }
        // Closes the old pipeline and resets layout and signature, so the first change from the
        // new pipeline renders in full.
        current?.close()
        layout.reset()
        lastClosedSignature = ""
        pipeline =
            CaptionPipeline(want.tr, c.target, onChange = { ui.post { onCaptionChanged() } }).apply {
                situation = Situation.decode(c.ctx).text
                refiner = this@MainActivity.refiner()
            }
    }

    /**
     * Returns null when no OpenAI key is stored, because ifEmpty turns "" into null; the pipeline
     * then runs without a refiner.
     */
    private fun refiner(): Refiner? = prefs.openaiKey.ifEmpty { null }?.let { OpenAiRefiner(http, it) }

    /**
     * Carries out the effects in order; each async callback hands its event and generation back to
     * control, and the effects it returns re-enter run().
     */
    private fun run(effects: List<Effect>) {
        val c = control ?: return
        for (e in effects) {
            when (e) {
                // A failed mic start is recorded in lastError only; no control event follows.
                Effect.MicOn -> if (!audio.start()) lastError = "마이크를 열 수 없음"
                Effect.MicOff -> audio.stop()
                is Effect.FetchKey ->
                    io.execute {
                        val result =
                            prefs.sonioxKey.ifEmpty { null }?.let { KeyResult.Ok(it, "stt-rt-v6") }
                                ?: KeyResult.Fatal("Soniox 키 없음 · 폰 리모컨에서 보내 주세요")
                        ui.post {
                            when (result) {
                                is KeyResult.Ok -> {
                                    // Stored under its generation until the matching Connect
                                    // effect takes it.
                                    keysByGen[e.gen] = result
                                    run(c.keyOk(e.gen))
                                }
                                is KeyResult.Fatal -> {
                                    lastError = result.reason
                                    diag("key-fatal", result.reason)
                                    run(c.keyFatal(e.gen))
                                }
                                is KeyResult.Fail -> {
                                    lastError = result.reason
                                    diag("key-fail", result.reason)
                                    run(c.keyFail(e.gen))
                                }
                            }
                        }
                    }
                is Effect.Connect -> {
                    // Skips this Connect when no key was fetched for its generation, for example a
                    // key stored for generation 3 while Connect asks for 4.
                    val key = keysByGen.remove(e.gen) ?: continue
                    keysByGen.clear()
                    // Clears the pipeline's open text and aborts the previous socket before a new
                    // one starts, so only one stream receives PCM.
                    pipeline?.resetOpen()
                    stream?.abort()
                    stream =
                        SonioxDirectSession(
                            http = http,
                            cfg = e.cfg,
                            onTokens = { pipeline?.onTokens(it) },
                            onConnected = {
                                ui.post {
                                    lastError = ""
                                    // Logs only whether a key is stored, never the key itself.
                                    diag("open", "stored=${prefs.sonioxKey.isNotEmpty()} cfg=${e.cfg.tr}/${e.cfg.target}")
                                    run(c.open(e.gen))
                                }
                            },
                            onFatal = { reason ->
                                ui.post {
                                    lastError = reason
                                    diag("fatal", reason)
                                    run(c.keyFatal(e.gen))
                                }
                            },
                            onDrop = { reason ->
                                ui.post {
                                    lastError = reason
                                    diag("drop", reason)
                                    run(c.drop(e.gen))
                                }
                            },
                        ).also { it.connect(key.key, key.model) }
                }
                Effect.CloseSocket -> {
                    stream?.abort()
                    stream = null
                }
                is Effect.ScheduleBackoff -> ui.postDelayed({ run(c.backoffExpire(e.gen)) }, e.delayMs)
                is Effect.SendPhone -> sendPhoneState()
            }
        }
        // After every batch, control decides whether a fetch may start; the nested run() carries
        // out its effects and then comes back here.
        if (c.canStartFetch()) run(c.startFetch())
        updateStatus()
    }

    /** Apply mode/target/situation uniformly from the menu or phone `set` messages. */
    private fun applySettings(m: Mode, t: String, ctx: String) {
        val c = control ?: return
        val effects = c.userSet(m, t, ctx)
        // Stores control's resolved values rather than the arguments, since userSet may change
        // mode or lastActiveMode.
        prefs.mode = c.mode
        prefs.target = c.target
        prefs.ctx = c.ctx
        prefs.lastActiveMode = c.lastActiveMode
        // Turning Off leaves the existing pipeline in place; any other mode rebuilds or updates it
        // to match.
        if (c.mode != Mode.Off) rebuildPipeline()
        run(effects)
        // Phone sync effects run after the settings effects, so the phone sees the settled state.
        run(c.syncPhone())
        render(force = true)
        // An open menu follows settings that came from the phone.
        refreshMenu()
    }

    private fun startLink() {
        link =
            LinkServer(
                this,
                prefs.linkStore,
                object : LinkServer.Listener {
                    override fun onCode(code: String?) {
                        // Every Listener callback except onLog is posted to the main thread before
                        // it touches menu or control state.
                        ui.post {
                            phoneCode = code
                            refreshMenu()
                        }
                    }
                    override fun onPeer(connected: Boolean, via: String) {
                        ui.post {
                            phonePeer = connected
                            phoneVia = if (connected) via else ""
                            val c = control ?: return@post
                            // Connecting produces both phone-connect and sync effects, while
                            // disconnecting produces only phoneDrop.
                            run(if (connected) c.phoneConnect() + c.syncPhone() else c.phoneDrop())
                            refreshMenu()
                        }
                    }
                    override fun onMessage(msg: JSONObject) {
                        ui.post { onPhoneMessage(msg) }
                    }
                    override fun onLog(text: String) {
                        Log.i(TAG, text)
                    }
                },
            ).also { it.start() }
    }

    private fun onPhoneMessage(msg: JSONObject) {
        // Three message types are handled: secret, display and set; any other type is ignored.
        if (msg.optString("type") == "secret") {
            if (msg.has("openai")) {
                // The trimmed key is swapped into the live pipeline's refiner without rebuilding
                // it.
                prefs.openaiKey = msg.optString("openai").trim()
                pipeline?.refiner = refiner()
            }
            // Soniox key change restarts the socket (store-then-reconnect).
            val c = control
            if (msg.has("soniox")) prefs.sonioxKey = msg.optString("soniox").trim()
            if (msg.has("soniox") && c != null && c.mode != Mode.Off) {
                // Switching to Off and back, for example Both → Off → Both, makes control drop the
                // socket and fetch again, so the newly stored Soniox key is used.
                val (m, t, x) = Triple(c.mode, c.target, c.ctx)
                run(c.userSet(Mode.Off, t, x))
                run(c.userSet(m, t, x))
            }
            sendPhoneState()
            return
        }
        if (msg.optString("type") == "display") {
            // Absent fields keep their current values; applyDisplay then clamps, so fontSp 40
            // becomes 32.
            if (msg.has("fontSp")) prefs.fontSp = msg.optDouble("fontSp", prefs.fontSp.toDouble()).toFloat()
            if (msg.has("offsetX")) prefs.offsetX = msg.optInt("offsetX", prefs.offsetX)
            if (msg.has("offsetY")) prefs.offsetY = msg.optInt("offsetY", prefs.offsetY)
            applyDisplay()
            sendPhoneState()
            return
        }
        val c = control ?: return
        if (msg.optString("type") != "set") return
        // An unknown mode name or target code falls back to the current one.
        applySettings(
            m = Mode.values().find { it.name == msg.optString("mode") } ?: c.mode,
            t = msg.optString("target").let { raw -> TARGETS.find { it.code == raw }?.code ?: c.target },
            ctx =
                if (msg.has("situation") || msg.has("terms")) {
                    // When only one of situation and terms is present, the other becomes empty,
                    // because optString returns ""; for example, terms "a, ,b" gives [a, b],
                    // capped at 50 terms and 200 chars of text.
                    Situation(
                        text = msg.optString("situation").trim().take(200),
                        terms = msg.optString("terms").split(',').map { it.trim() }.filter { it.isNotEmpty() }.take(50),
                    ).encode()
                } else {
                    c.ctx
                },
        )
    }

    private fun sendPhoneState() {
        // Sends nothing until both a control and a link exist.
        val c = control ?: return
        val link = link ?: return
        val situation = Situation.decode(c.ctx)
        val recent = JSONArray()
        // Recent holds at most the last three closed source/target pairs.
        pipeline?.snapshot()?.closed?.takeLast(3)?.forEach {
            recent.put(JSONObject().put("src", it.src).put("tgt", it.tgt))
        }
        link.send(
            JSONObject()
                .put("type", "state")
                .put("mode", c.mode.name)
                .put("target", c.target)
                .put("situation", situation.text)
                .put("terms", situation.terms.joinToString(", "))
                .put("status", statusText())
                .put("recent", recent)
                .put("fontSp", prefs.fontSp)
                .put("offsetX", prefs.offsetX)
                .put("offsetY", prefs.offsetY)
                .put("maxOffsetX", maxOffsetX)
                .put("maxOffsetY", maxOffsetY)
                .put("hasSonioxKey", prefs.sonioxKey.isNotEmpty())
                .put("hasOpenaiKey", prefs.openaiKey.isNotEmpty()),
        )
    }

    // -- keys --

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // When map gives no gesture, the event is still consumed for the listed navigation keys,
        // so the system does not act on them, for example BACK finishing the activity.
        val g = keys.map(keyCode, event.repeatCount) ?: return isOurKey(keyCode)
        when (screen) {
            Screen.PERMISSION ->
                when (g) {
                    Gesture.TAP -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
                    Gesture.BACK -> finish()
                    else -> Unit
                }
            Screen.LIVE ->
                when (g) {
                    Gesture.TAP -> openMenu()
                    Gesture.BACK -> finish()
                    else -> Unit
                }
            Screen.MENU -> {
                // Any key in the menu restarts the 5 s idle timeout.
                ui.removeCallbacks(autoCloseMenu)
                ui.postDelayed(autoCloseMenu, MENU_IDLE_MS)
                when (g) {
                    Gesture.TAP -> activateMenu()
                    Gesture.BACK -> closeMenu()
                    Gesture.PREV -> {
                        // mod wraps around, so PREV from row 0 with five items goes to row 4.
                        menuIndex = (menuIndex - 1).mod(menuItems().size)
                        refreshMenu()
                    }
                    Gesture.NEXT -> {
                        menuIndex = (menuIndex + 1).mod(menuItems().size)
                        refreshMenu()
                    }
                }
            }
        }
        return true
    }

    /**
     * These are the navigation keys the app consumes even when KeyInput maps them to no gesture.
     */
    private fun isOurKey(keyCode: Int) =
        keyCode in setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)

    // -- menu --

    private fun menuItems(): List<MenuItem> {
        // Row order must match activateMenu's indexes 0–3; the version row at index 4 is disabled
        // and has no action.
        val c = control ?: return emptyList()
        val langLabel = TARGETS.find { it.code == c.target }?.label ?: c.target
        val translating = c.mode == Mode.Translate || c.mode == Mode.Both
        val phoneLine =
            when {
                phonePeer -> "연결됨 · " + (if (phoneVia == "bluetooth") "블루투스" else "Wi-Fi")
                // Shows the pairing code plus the first address the link server reports, if any.
                phoneCode != null -> "코드 ${phoneCode}" + (link?.addresses()?.firstOrNull()?.let { " · $it" } ?: "")
                else -> "탭: 새 코드"
            }
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        return listOf(
            MenuItem("표시 방식", modeLabel(c.mode)),
            MenuItem("번역 언어", langLabel, enabled = translating),
            MenuItem("폰 연결", phoneLine),
            MenuItem("끝내기", ""),
            MenuItem("버전", version, enabled = false),
        )
    }

    private fun openMenu() {
        screen = Screen.MENU
        keys.arm()
        // Each time the menu opens, the cursor starts on the first row.
        menuIndex = 0
        menu.visibility = View.VISIBLE
        refreshMenu()
        ui.postDelayed(autoCloseMenu, MENU_IDLE_MS)
    }

    /**
     * Checks the screen so that a run arriving outside the menu does nothing.
     */
    private val autoCloseMenu = Runnable { if (screen == Screen.MENU) closeMenu() }

    private fun closeMenu() {
        screen = Screen.LIVE
        keys.arm()
        ui.removeCallbacks(autoCloseMenu)
        menu.visibility = View.GONE
        render(force = true)
    }

    private fun refreshMenu() {
        if (screen == Screen.MENU) menu.show(menuItems(), menuIndex)
    }

    private fun activateMenu() {
        val c = control ?: return
        when (menuIndex) {
            0 -> {
                val order = listOf(Mode.Dictation, Mode.Translate, Mode.Both, Mode.Off)
                // Cycles Dictation → Translate → Both → Off → Dictation; a mode missing from the
                // list gives indexOf −1 and lands on Dictation.
                applySettings(order[(order.indexOf(c.mode) + 1) % order.size], c.target, c.ctx)
            }
            // Changes the target only while translating; if the current code isn't in TARGETS, −1
            // + 1 selects the first target.
            1 -> if (c.mode == Mode.Translate || c.mode == Mode.Both) {
                val i = TARGETS.indexOfFirst { it.code == c.target }
                applySettings(c.mode, TARGETS[(i + 1) % TARGETS.size].code, c.ctx)
            }
            // Asks for a new pairing code only while no phone is connected.
            2 -> if (!phonePeer) link?.newCode()
            3 -> finish()
        }
        refreshMenu()
    }

    // -- rendering --

    private var lastRenderAt = 0L
    private var renderScheduled = false

    private fun onCaptionChanged() {
        lastContentAt = System.currentTimeMillis()
        val snap = pipeline?.snapshot() ?: return
        // For example, closed pairs a/b and c/d give "a=b|c=d"; a new closed segment changes it,
        // while open-text updates do not.
        val signature = snap.closed.takeLast(3).joinToString("|") { it.src + "=" + it.tgt }
        if (signature != lastClosedSignature) {
            lastClosedSignature = signature
            // A new finished line renders at once and is pushed to a connected phone; open-text
            // changes take the throttled path.
            render(force = true)
            if (phonePeer) sendPhoneState()
        } else {
            render(force = false)
        }
    }

    /** Forced renders paint at once; others are coalesced to at most one per
     * RENDER_INTERVAL_MS. */
    private fun render(force: Boolean) {
        val now = System.currentTimeMillis()
        // For example, with the last render at 1000 and an unforced call at 1150, one forced
        // render is scheduled for 250 ms later; further unforced calls until then are dropped.
        if (!force && now - lastRenderAt < RENDER_INTERVAL_MS) {
            if (!renderScheduled) {
                renderScheduled = true
                ui.postDelayed(
                    {
                        renderScheduled = false
                        render(force = true)
                    },
                    RENDER_INTERVAL_MS - (now - lastRenderAt),
                )
            }
            return
        }
        lastRenderAt = now
        // The permission screen keeps its own status; its message is painted again, as the rows
        // may only have been made after showPermission's post ran.
        if (screen == Screen.PERMISSION) return caption.message("마이크 권한이 필요합니다", "탭해서 다시 요청")
        val c = control ?: return
        // Without a pipeline an empty snapshot is laid out, so blank rows are painted.
        val snap = pipeline?.snapshot() ?: CaptionInput(emptyList(), "", "", 0)
        // Both mode gets four rows, the other modes three.
        caption.setRowCap(if (c.mode == Mode.Both) 4 else 3)
        val rows = layout.build(snap, c.mode, caption.budget, caption.maxLines)
        caption.show(rows)
        val bodyRows = rows.count { it.tone != Tone.Blank }
        Log.i(
            TAG,
            "render mode=${c.mode} conn=${c.conn} closed=${snap.closed.size} " +
                "open=${snap.openSrc.length}/${snap.openTgt.length} lines=$bodyRows rows=${caption.rowCount()} " +
                "max=${caption.maxLines} budget=${caption.budget} view=${caption.width}x${caption.height}",
        )
        // Dims once 40 s pass without a caption change; the ticker applies the same rule between
        // renders.
        caption.dim(now - lastContentAt > IDLE_DIM_MS)
        updateStatus()
    }

    private fun online(): Boolean {
        // Assumes online when there is no ConnectivityManager, and offline when the active network
        // has no capabilities.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun statusText(): String {
        val c = control ?: return ""
        // Order matters: Off wins over offline, and offline hides every connection state,
        // including Live.
        return when {
            c.mode == Mode.Off -> "Ⅱ 꺼짐"
            !online() -> "▲ 인터넷 없음"
            c.conn == Conn.Live -> "● ${modeLabel(c.mode)}  ${activityText()}"
            c.conn == Conn.Fatal -> "▲ 연결할 수 없음 ${shortError()} · 메뉴에서 방식을 바꾸면 다시 시도"
            c.conn == Conn.Backoff -> "▲ 연결 끊김 ${shortError()} · 다시 시도 중"
            else -> "○ 연결 중"
        }
    }

    /** Live session telemetry so a glance shows whether the engine is working. */
    private fun activityText(): String {
        val p = pipeline ?: return ""
        // Log2 of level + 1 picks one of eight bars: level 0 → bar 0, level 100 → log2(101) ≈ 6.66
        // → bar 6, and 127 or above → bar 7.
        val mic = "▁▂▃▄▅▆▇█"[(ln(micLevel + 1) / ln(2.0)).toInt().coerceIn(0, 7)]
        val now = System.currentTimeMillis()
        val stage =
            when {
                now - p.lastClosedAt < 2500 -> "출력"
                p.segmenter.open.src.isNotEmpty() || p.segmenter.open.srcTentative.isNotEmpty() -> "인식 중"
                p.refining > 0 -> "다듬는 중"
                now - p.lastTokenAt < 2000 -> "인식 중"
                else -> "대기"
            }
        // Shows the id of the last closed segment, or 0 when there is none.
        val count = p.segmenter.closed?.lastOrNull()?.id ?: 0
        return "입력$mic $stage · $count"
    }

    /** Bounded failure detail for the same-line status note. */
    private fun shortError() = if (lastError.isEmpty()) "" else "(${lastError.take(40)})"

    /** Logs an event with key-like tokens redacted. */
    private fun diag(
        event: String,
        detail: String,
    ) {
        // Replaces runs of eight or more letters, digits, dashes or underscores that follow sk or
        // snx.
        val safe = detail.replace(Regex("""(sk|snx)[-_A-Za-z0-9]{8,}"""), "<redacted>")
        Log.i(TAG, "diag $event $safe")
    }

    private fun updateStatus() {
        // The permission screen keeps the status line set by showPermission.
        if (screen == Screen.PERMISSION) return
        caption.setStatus(statusText())
    }

    private val ticker: Runnable =
        object : Runnable {
            override fun run() {
                if (screen != Screen.PERMISSION) {
                    caption.dim(System.currentTimeMillis() - lastContentAt > IDLE_DIM_MS)
                    updateStatus()
                    val now = System.currentTimeMillis()
                    // Stats are logged at most every 5 s; tokAgo is −1 until the first token
                    // arrives.
                    if (now - lastDiagAt > 5000) {
                        lastDiagAt = now
                        val p = pipeline
                        val s = stream
                        val c = control
                        diag(
                            "stats",
                            "conn=${c?.conn} mic=${"%.1f".format(micLevel)} gain=${"%.0f".format(s?.gain ?: 0.0)} " +
                                "sent=${s?.bytesSent ?: 0L} tokAgo=${
                                    if (p == null || p.lastTokenAt == 0L) {
                                        -1L
                                    } else {
                                        (now - p.lastTokenAt) / 1000
                                    }
                                }s " +
                                "hidden=${p?.segmenter?.hiddenTokens} closed=${p?.segmenter?.closed?.size} " +
                                "open=${p?.segmenter?.open?.src?.length}",
                        )
                    }
                }
                // Reschedules itself whatever the screen; onDestroy's removeCallbacksAndMessages
                // stops it.
                ui.postDelayed(this, 500)
            }
        }

    companion object {
        /**
         * These request codes tell the permission results apart in onRequestPermissionsResult.
         */
        private const val REQ_MIC = 1
        private const val REQ_BT = 2
        private const val MENU_IDLE_MS = 5000L
        private const val IDLE_DIM_MS = 40000L
        private const val RENDER_INTERVAL_MS = 400L
        private const val TAG = "LiveTranslate"
    }
}
