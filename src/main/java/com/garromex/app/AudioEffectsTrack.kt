package com.garromex.app

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioTrack
import android.media.audiofx.AudioEffect

/**
 * Audio track setup that follows the effects switch. With effects on, tracks
 * are tagged as media music, use the default performance mode and share one
 * session announced to effects control. With effects off, tracks use the
 * game usage and low-latency mode. The switch is read at track creation, so
 * a toggle takes effect on the next track.
 */
object AudioEffectsTrack {
    @Volatile private var session = 0

    /** Attributes for the app's audio tracks. */
    fun attributes(): AudioAttributes = AudioAttributes
        .Builder()
        .setUsage(if (AudioEffects.on) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    /** Applies the performance mode and, with effects on, the shared session. */
    fun mode(builder: AudioTrack.Builder): AudioTrack.Builder = builder.apply {
        setPerformanceMode(
            if (AudioEffects.on) AudioTrack.PERFORMANCE_MODE_NONE
            else AudioTrack.PERFORMANCE_MODE_LOW_LATENCY,
        )
        if (AudioEffects.on && session > 0) setSessionId(session)
    }

    /** Creates the shared session if needed and announces it to effects control. */
    fun open(context: Context) {
        if (!AudioEffects.on) return
        if (session <= 0) {
            session = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .generateAudioSessionId()
        }
        announce(context, AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
    }

    fun close(context: Context) {
        if (session > 0) {
            announce(context, AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
        }
    }

    private fun announce(context: Context, action: String) {
        try {
            context.sendBroadcast(
                Intent(action)
                    .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session)
                    .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.packageName)
                    .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_GAME),
            )
        } catch (e: Throwable) {
            // Best effort: a failed broadcast is ignored.
        }
    }
}
