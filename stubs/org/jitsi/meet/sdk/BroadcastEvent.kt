// Stand-in for the meeting SDK's BroadcastEvent: an event that the meeting sends as a local broadcast,
// its type read from the intent's action and its data from the intent's extras.
package org.jitsi.meet.sdk

import android.content.Intent

class BroadcastEvent(intent: Intent) {
    val type: Type? = Type.values().firstOrNull { it.action == intent.action }

    @Suppress("DEPRECATION")
    val data: Map<String, Any?> = intent.extras?.let { extras ->
        extras.keySet().associateWith { extras.get(it) }
    }.orEmpty()

    enum class Type {
        CONFERENCE_WILL_JOIN,
        CONFERENCE_JOINED,
        CONFERENCE_TERMINATED,
        PARTICIPANT_JOINED,
        PARTICIPANT_LEFT,
        AUDIO_MUTED_CHANGED,
        VIDEO_MUTED_CHANGED,
        ENDPOINT_TEXT_MESSAGE_RECEIVED,
        SCREEN_SHARE_TOGGLED,
        CHAT_MESSAGE_RECEIVED,
        CHAT_TOGGLED,
        PARTICIPANTS_INFO_RETRIEVED,
        READY_TO_CLOSE,
        CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED;

        val action = "org.jitsi.meet.event.$name"
    }
}
