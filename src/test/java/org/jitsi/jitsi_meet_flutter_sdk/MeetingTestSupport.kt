/*
 * Shared helpers for the Robolectric tests, acting the parts around the activity. They launch it
 * the way the app does, post meeting events and record commands through LocalBroadcastManager,
 * drive the main looper, and wait for toasts from background work. Tests call resetLocalBroadcasts
 * in @After, since receivers registered here and by the activity would otherwise survive into the
 * next test.
 */
package org.jitsi.jitsi_meet_flutter_sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import org.jitsi.meet.sdk.BroadcastEvent
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The app's call, then Android's part: the activity started from the intent that `launch` produced. */
fun launchMeeting(serverUrl: String?, room: String?): ActivityController<WrapperJitsiMeetActivity> {
    val app = RuntimeEnvironment.getApplication()
    WrapperJitsiMeetActivity.launch(app, JitsiMeetConferenceOptions(), serverUrl, room)
    // Builds the activity from the intent that launch started on the application; setup runs it
    // through create, start and resume.
    return Robolectric.buildActivity(WrapperJitsiMeetActivity::class.java, shadowOf(app).nextStartedActivity).setup()
}

/** The meeting's part: an event sent as a local broadcast, delivered on the main looper. */
fun sendMeetingEvent(type: BroadcastEvent.Type, vararg extras: Pair<String, String>) {
    val intent = Intent(type.action)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent)
    // LocalBroadcastManager delivers on the main looper, so idle() runs the receivers before this
    // returns.
    idle()
}

/** Records the commands that reach the meeting with the given actions. */
fun recordCommands(vararg actions: String): List<Intent> {
    val received = mutableListOf<Intent>()
    val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
    // The receiver is never unregistered. It lives until resetLocalBroadcasts drops the manager.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent
        }
    }, filter)
    // The returned list is live. It grows as matching broadcasts are delivered, which happens only
    // while the main looper is idled.
    return received
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** LocalBroadcastManager is a process-wide singleton that outlives each test's application: drop it after each test. */
fun resetLocalBroadcasts() {
    // Clears the private static field through reflection, so the next getInstance creates a fresh
    // manager.
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    JitsiMeetEventStreamHandler.instance.onCancel(null)
}

/** Waits for the activity's background work to show its [count]th toast, and returns that toast's text. */
fun awaitToast(count: Int): String? {
    val deadline = System.currentTimeMillis() + 15_000
    // Sleeps and idles in turn, because background threads post their toasts to the main looper,
    // which runs only when idled. After 15 s it gives up and returns the latest text anyway.
    while (ShadowToast.shownToastCount() < count && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        idle()
    }
    return ShadowToast.getTextOfLatestToast()
}

/** The one image button that the activity adds to its content view. */
fun quickImageButton(activity: WrapperJitsiMeetActivity): ImageButton {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // single() throws if the content view holds no ImageButton or more than one.
    return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<ImageButton>().single()
}
