// Stand-in for the meeting SDK's BroadcastIntentHelper: the commands that the app sends the meeting,
// each an intent with an action of its own and its arguments as extras.
package org.jitsi.meet.sdk

import android.content.Intent

object BroadcastIntentHelper {
    fun buildSetAudioMutedIntent(muted: Boolean): Intent =
        Intent("org.jitsi.meet.command.SET_AUDIO_MUTED").putExtra("muted", muted)

    fun buildSetVideoMutedIntent(muted: Boolean): Intent =
        Intent("org.jitsi.meet.command.SET_VIDEO_MUTED").putExtra("muted", muted)

    fun buildOpenChatIntent(to: String?): Intent =
        Intent("org.jitsi.meet.command.OPEN_CHAT").putExtra("to", to)

    fun buildSendChatMessageIntent(to: String?, message: String): Intent =
        Intent("org.jitsi.meet.command.SEND_CHAT_MESSAGE").putExtra("to", to).putExtra("message", message)
}
