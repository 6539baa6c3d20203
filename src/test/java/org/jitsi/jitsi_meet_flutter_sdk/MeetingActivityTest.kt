/*
 * Checks WrapperJitsiMeetActivity's launch intent, layout and broadcast handling under
 * Robolectric. closedServer is a loopback address that the tests never expect an answer from. The
 * tests cover the extras and task flag that launch sets, the lock-screen flag and the button's
 * placement, the mapping of every BroadcastEvent type onto the Flutter event stream, and the
 * repeated mute commands after joining.
 */
package org.jitsi.jitsi_meet_flutter_sdk

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.EventChannel
import org.jitsi.meet.sdk.BroadcastEvent
import org.jitsi.meet.sdk.BroadcastIntentHelper
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingActivityTest {
    private val closedServer = "http://127.0.0.1:9"

    @After
    fun tearDown() = resetLocalBroadcasts()

    @Test
    fun launchStartsTheMeetingOverTheLockScreenWithTheQuickImageButton() {
        val app = RuntimeEnvironment.getApplication()
        val options = JitsiMeetConferenceOptions()
        // The launch comes from the application context, which has no task, so launch must add
        // FLAG_ACTIVITY_NEW_TASK, as checked below.
        WrapperJitsiMeetActivity.launch(app, options, closedServer, "team")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("org.jitsi.meet.CONFERENCE", intent.action)
        assertEquals(WrapperJitsiMeetActivity::class.java.name, intent.component?.className)
        @Suppress("DEPRECATION")
        assertSame(options, intent.getParcelableExtra("JitsiMeetConferenceOptions"))
        assertEquals(closedServer, intent.getStringExtra("mim_server_url"))
        assertEquals("team", intent.getStringExtra("mim_room_name"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // setup runs create, start and resume, so the button has been added to the content view
        // before it is looked up.
        val activity = Robolectric.buildActivity(WrapperJitsiMeetActivity::class.java, intent).setup().get()
        assertTrue(shadowOf(activity).showWhenLocked)
        val button = quickImageButton(activity)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(Gravity.END or Gravity.BOTTOM, (button.layoutParams as FrameLayout.LayoutParams).gravity)

        // From an activity, the meeting opens in the caller's task.
        WrapperJitsiMeetActivity.launch(activity, options, closedServer, "team")
        assertEquals(0, shadowOf(activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun meetingEventsReachTheAppsEventStreamUntilCancelledOrDestroyed() {
        val events = mutableListOf<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event
            }
        }
        // The shared handler's sink must be set before events flow; resetLocalBroadcasts cancels
        // it after the test.
        JitsiMeetEventStreamHandler.instance.onListen(null, sink)
        val meeting = launchMeeting(closedServer, "team")
        for (type in BroadcastEvent.Type.values()) {
            sendMeetingEvent(type, "from" to type.name)
        }
        val expected = BroadcastEvent.Type.values().map { type ->
            val name = type.name.lowercase().split('_').reduce { acc, word -> acc + word.replaceFirstChar(Char::uppercase) }
            // READY_TO_CLOSE is forwarded with null data even though its broadcast carried an
            // extra.
            mapOf("event" to name, "data" to if (type == BroadcastEvent.Type.READY_TO_CLOSE) null else mapOf("from" to type.name))
        }
        assertEquals(expected, events)

        // An event after onCancel is dropped. After destroy, the activity forwards nothing even
        // though a sink is set again, so events stays equal to expected.
        JitsiMeetEventStreamHandler.instance.onCancel(null)
        sendMeetingEvent(BroadcastEvent.Type.CHAT_TOGGLED, "isOpen" to "true")
        JitsiMeetEventStreamHandler.instance.onListen(null, sink)
        meeting.destroy()
        sendMeetingEvent(BroadcastEvent.Type.CHAT_TOGGLED, "isOpen" to "true")
        assertEquals(expected, events)
    }

    @Test
    fun joiningKeepsMicAndCameraMutedAtOnceAndAgainLater() {
        val audio = BroadcastIntentHelper.buildSetAudioMutedIntent(true).action!!
        val video = BroadcastIntentHelper.buildSetVideoMutedIntent(true).action!!
        val commands = recordCommands(audio, video)
        launchMeeting(closedServer, "team")
        // Joining sends one audio mute and one video mute at once.
        sendMeetingEvent(BroadcastEvent.Type.CONFERENCE_JOINED, "url" to "$closedServer/team")
        assertEquals(listOf(audio, video), commands.map { it.action })
        // The looper advances cumulatively to 350, 1200 and 2200 ms, and each step adds one more
        // audio and video pair: 2 becomes 4, then 6, then 8.
        for ((delay, count) in listOf(350L to 4, 850L to 6, 1000L to 8)) {
            idle(delay)
            assertEquals(count, commands.size)
        }
        assertTrue(commands.all { it.getBooleanExtra("muted", false) })
        // Four of the eight are audio, so mic and camera are always muted as a pair.
        assertEquals(4, commands.count { it.action == audio })
    }
}
