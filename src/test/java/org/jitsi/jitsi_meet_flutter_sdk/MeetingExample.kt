/*
 * Runs the whole flow against the server and room given by the serverUrl and room system
 * properties, printing each Flutter event and each recorded mute command. After a simulated join,
 * idling 2500 ms lets the repeated mute commands fire before they are printed and the meeting is
 * destroyed.
 */
package org.jitsi.jitsi_meet_flutter_sdk

import io.flutter.plugin.common.EventChannel
import org.jitsi.meet.sdk.BroadcastEvent
import org.jitsi.meet.sdk.BroadcastIntentHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the host's part under Robolectric, which stands for Android.
 * Run with `mvn -q test -Dtest=MeetingExample -DserverUrl=URL -Droom=ROOM` (not part of the plain test run).
 */
@RunWith(RobolectricTestRunner::class)
class MeetingExample {
    @Test
    fun run() {
        // The app's part: listen on the event stream and print each event.
        JitsiMeetEventStreamHandler.instance.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event: $event")
        })
        // The meeting's part: print each command that comes back to it.
        val commands = recordCommands(
            BroadcastIntentHelper.buildSetAudioMutedIntent(true).action!!,
            BroadcastIntentHelper.buildSetVideoMutedIntent(true).action!!
        )
        // The app's call; Android starts the activity from the intent that launch produced.
        val serverUrl = System.getProperty("serverUrl")
        // Either property is null when it is not given, and launchMeeting takes nullable values.
        val room = System.getProperty("room")
        val meeting = launchMeeting(serverUrl, room)
        sendMeetingEvent(BroadcastEvent.Type.CONFERENCE_JOINED, "url" to "$serverUrl/$room")
        idle(2500)
        commands.forEach { println("command: ${it.action} muted=${it.getBooleanExtra("muted", false)}") }
        meeting.destroy()
    }
}
