package com.example.util

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Manages on-demand, chunk-based TTS for a single post at a time. */
class PostVoiceReader(context: Context) {
    private val appContext = context.applicationContext

    private var tts: TextToSpeech? = null
    private var isInitializing = false
    private var isReady = false

    private var pendingPostId: String? = null
    private var pendingChunks: List<String> = emptyList()
    private var activeRawMessage: String = ""
    internal var activeFinalUtteranceId: String? = null
    private var speechSession = 0

    private val _speakingPostId = MutableStateFlow<String?>(null)
    val speakingPostId: StateFlow<String?> = _speakingPostId.asStateFlow()

    /** Session-ephemeral playback speed; defaults to normal and resets when the reader is recreated. */
    private val _playbackSpeed = MutableStateFlow(VoicePlaybackSpeed.NORMAL)
    val playbackSpeed: StateFlow<VoicePlaybackSpeed> = _playbackSpeed.asStateFlow()

    private fun ensureInitialized() {
        // A second engine is never created while the first is initialising. A later toggle only
        // replaces the pending request. An engine whose initialisation failed is shut down and
        // replaced.
        if (isInitializing) return
        isInitializing = true
        try {
            tts?.shutdown()
            var engine: TextToSpeech? = null
            engine = TextToSpeech(appContext) { status ->
                // A late callback of an engine that release() dropped or a retry replaced is
                // ignored. A callback run inside the constructor comes before engine is set.
                if (engine != null && engine !== tts) return@TextToSpeech
                isInitializing = false
                if (status == TextToSpeech.SUCCESS) {
                    isReady = true
                    tts?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}

                        override fun onDone(utteranceId: String?) {
                            // Only completion of the last chunk ends the session. Earlier chunks
                            // and the pause utterances pass through without effect.
                            if (utteranceId == activeFinalUtteranceId) {
                                _speakingPostId.value = null
                                activeFinalUtteranceId = null
                            }
                        }

                        override fun onStop(utteranceId: String?, interrupted: Boolean) {
                            // Interrupted stops come from stop() or from QUEUE_FLUSH when speech
                            // restarts. A restarted session has ids of its own, so the flushed
                            // utterances of the old one never end it.
                            if (interrupted || utteranceId != activeFinalUtteranceId) return
                            _speakingPostId.value = null
                            activeFinalUtteranceId = null
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            if (utteranceId == activeFinalUtteranceId) {
                                _speakingPostId.value = null
                                activeFinalUtteranceId = null
                            }
                        }

                        override fun onError(utteranceId: String?, errorCode: Int) {
                            if (utteranceId == activeFinalUtteranceId) {
                                _speakingPostId.value = null
                                activeFinalUtteranceId = null
                            }
                        }
                    })

                    // The queued request is cleared before it is spoken, so it is replayed only
                    // once after initialisation.
                    val queuedPostId = pendingPostId
                    val queuedChunks = pendingChunks
                    if (queuedPostId != null && queuedChunks.isNotEmpty()) {
                        pendingPostId = null
                        pendingChunks = emptyList()
                        speakChunksInternal(queuedPostId, queuedChunks)
                    }
                } else {
                    pendingPostId = null
                    pendingChunks = emptyList()
                    _speakingPostId.value = null
                }
            }
            tts = engine
        } catch (e: Throwable) {
            // The constructor failed and no new engine is kept, so the next toggle tries to create
            // the engine again.
            isInitializing = false
            pendingPostId = null
            pendingChunks = emptyList()
            _speakingPostId.value = null
        }
    }

    fun toggleSpeak(postId: String, rawMessage: String) {
        if (_speakingPostId.value == postId) {
            stop()
            return
        }

        val chunks = MessageFormatter.prepareVoiceChunks(rawMessage)
        if (chunks.isEmpty()) return

        // Kept so that cycleSpeed can rebuild the chunks and restart at the new rate.
        activeRawMessage = rawMessage

        if (!isReady) {
            pendingPostId = postId
            pendingChunks = chunks
            // The post is marked as speaking before the engine is ready, so a second tap on it
            // goes to stop() and drops the pending request.
            _speakingPostId.value = postId
            ensureInitialized()
            return
        }

        speakChunksInternal(postId, chunks)
    }

    /** Advances to the next playback speed and immediately applies it to ongoing playback. */
    fun cycleSpeed() {
        val nextSpeed = _playbackSpeed.value.next()
        // The new speed is stored even when nothing is playing. It takes effect the next time
        // configureBestLanguageAndVoice runs.
        _playbackSpeed.value = nextSpeed

        val postId = _speakingPostId.value ?: return
        val rawMessage = activeRawMessage
        if (rawMessage.isBlank() || !isReady) return

        // Cancel current utterances and restart from chunk 0 so the new rate applies.
        val chunks = MessageFormatter.prepareVoiceChunks(rawMessage)
        if (chunks.isEmpty()) return
        speakChunksInternal(postId, chunks)
    }

    /**
     * Locale choice depends only on the text's script and wording. Any engine error here leaves
     * the engine's current settings in place.
     */
    private fun configureBestLanguageAndVoice(engine: TextToSpeech, sampleText: String) {
        try {
            val hasUrduScript = sampleText.any { it in '\u0600'..'\u06FF' }
            // At least two hint words are required, so one stray match such as "to" followed by
            // "tu" is not enough. For example, "kya haal hai" has two matches and "tu" alone has
            // one.
            val hasRomanUrduSignal = !hasUrduScript && ROMAN_URDU_HINT_REGEX.findAll(sampleText).count() >= 2

            val preferredLocales = when {
                hasUrduScript -> listOf(
                    Locale.forLanguageTag("ur-PK"),
                    Locale.forLanguageTag("ur-IN"),
                    Locale.forLanguageTag("ur"),
                    Locale.forLanguageTag("en-IN"),
                    Locale.US,
                    Locale.getDefault()
                )

                // Roman Urdu text prefers an English (India) voice first.
                hasRomanUrduSignal -> listOf(
                    Locale.forLanguageTag("en-IN"),
                    Locale.UK,
                    Locale.US,
                    Locale.getDefault()
                )

                else -> listOf(
                    Locale.US,
                    Locale.UK,
                    Locale.getDefault(),
                    Locale.forLanguageTag("en-IN")
                )
            }

            var chosenLocale: Locale? = null
            for (locale in preferredLocales) {
                val availability = engine.isLanguageAvailable(locale)
                // LANG_AVAILABLE is the lowest non-negative result, so country- and variant-level
                // matches also pass. Negative results, meaning missing data or an unsupported
                // language, are skipped.
                if (availability >= TextToSpeech.LANG_AVAILABLE) {
                    engine.language = locale
                    chosenLocale = locale
                    break
                }
            }

            // Pick among the engine's voices for the language that was actually selected.
            val voices: Set<Voice> = engine.voices.orEmpty()
            // If no preferred locale was accepted, voices are still filtered by English.
            val activeLanguage = chosenLocale?.language ?: Locale.US.language
            val selectedVoice = selectHighestQualityVoice(voices, activeLanguage, preferredLocales)
            if (selectedVoice != null) {
                engine.voice = selectedVoice
            }

            // Apply the current playback rate with a neutral pitch.
            engine.setSpeechRate(_playbackSpeed.value.rate)
            engine.setPitch(1f)
        } catch (_: Throwable) {
            // Engine errors here are swallowed; speech proceeds with the engine's current settings.
        }
    }

    /**
     * Picks the best voice for the already-selected language. Only installed voices are considered;
     * among them higher quality wins, then an on-device voice, then the closest preferred locale.
     */
    private fun selectHighestQualityVoice(
        voices: Set<Voice>,
        targetLang: String,
        preferredLocales: List<Locale>,
    ): Voice? {
        // Quality is compared first, then on-device over network (true sorts above false), then
        // locale score. Returns null when no installed voice matches the language.
        return voices
            .filter { voice ->
                val isNotInstalled = voice.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) == true
                !isNotInstalled && voice.locale.language.equals(targetLang, ignoreCase = true)
            }
            .maxWithOrNull(
                compareBy<Voice> { it.quality }
                    .thenBy { !it.isNetworkConnectionRequired }
                    .thenBy { it.locale.localeScore(preferredLocales) }
            )
    }

    /** Higher score = earlier position in the preferred locale order; 0 when not listed. */
    private fun Locale.localeScore(preferredLocales: List<Locale>): Int {
        val index = preferredLocales.indexOfFirst { locale ->
            locale.toLanguageTag().equals(toLanguageTag(), ignoreCase = true)
        }
        // With four preferred locales, index 0 scores 4, index 3 scores 1, and an unlisted locale
        // scores 0.
        return if (index >= 0) preferredLocales.size - index else 0
    }

    private fun speakChunksInternal(postId: String, chunks: List<String>) {
        val engine = tts ?: return
        _speakingPostId.value = postId
        // The whole post is used so that script and Roman Urdu detection see all of the text, not
        // just the first chunk.
        val sampleText = chunks.joinToString(" ")
        configureBestLanguageAndVoice(engine, sampleText)

        val finalUtteranceIndex = chunks.lastIndex
        val session = ++speechSession
        activeFinalUtteranceId = "${postId}_${session}_chunk_$finalUtteranceIndex"

        try {
            chunks.forEachIndexed { index, chunkText ->
                val queueMode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                val utteranceId = "${postId}_${session}_chunk_$index"
                engine.speak(chunkText, queueMode, null, utteranceId)

                // A 95 ms silence is placed between chunks but not after the last one, so the
                // final chunk id is always the last item queued.
                if (index < finalUtteranceIndex) {
                    val pauseId = "${postId}_pause_$index"
                    engine.playSilentUtterance(95L, TextToSpeech.QUEUE_ADD, pauseId)
                }
            }
        } catch (e: Throwable) {
            _speakingPostId.value = null
            activeFinalUtteranceId = null
        }
    }

    fun stop() {
        pendingPostId = null
        pendingChunks = emptyList()
        activeFinalUtteranceId = null
        activeRawMessage = ""
        _speakingPostId.value = null
        try {
            tts?.stop()
        } catch (_: Throwable) {
        }
    }

    /**
     * Flags are reset so a later toggleSpeak can build a new engine.
     */
    fun release() {
        stop()
        try {
            tts?.shutdown()
        } catch (_: Throwable) {
        }
        tts = null
        isReady = false
        isInitializing = false
    }

    companion object {
        private val ROMAN_URDU_HINT_REGEX = Regex(
            pattern = "\\b(?:hai|hain|nahi|nai|aur|kya|kia|mein|ma|tu|toh|aaj|kal|liye|lie|bhi|abi|abhi|kar|raha|rha|rahi|hogi|hoga|wala|wale|chahye|acha|achah|yar|dost|apni|apna|kaise|kaisy|jab|jb|woh|wo|yeh|ye|hum|tum|sab|buht|bohat|zyada|waghera|salam)\\b",
            option = RegexOption.IGNORE_CASE
        )
    }
}
