package com.qualerix.livetranslate

/** What the band shows. The names are the phone's wire values. */
enum class Mode { Off, Dictation, Translate, Both }

fun modeLabel(mode: Mode) =
    when (mode) {
        Mode.Off -> "꺼짐"
        Mode.Dictation -> "받아쓰기"
        Mode.Translate -> "번역"
        Mode.Both -> "원문+번역"
    }

/** A translation target; code is Soniox's target_language code. */
data class Target(val code: String, val label: String)

val TARGETS =
    listOf(
        Target("ko", "한국어"),
        Target("en", "영어"),
        Target("ja", "일본어"),
        Target("zh", "중국어"),
        Target("es", "스페인어"),
    )

/** The connection as the status line reads it. Idle and Connecting both read "○ 연결 중". */
enum class Conn { Idle, Connecting, Live, Backoff, Fatal }
