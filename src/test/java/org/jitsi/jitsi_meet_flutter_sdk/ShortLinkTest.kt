/*
 * Tests the mim_share_short overflow button against the local MeetingServer. The activity puts an
 * HTML redirect page on the server under a token, asks the external shortener for a short URL to
 * it, copies an invite to the clipboard and opens a share chooser. A second share reuses the link.
 * A shortener on the server's own host falls back to the local page link. Ending the meeting
 * deletes the page only once.
 */
package org.jitsi.jitsi_meet_flutter_sdk

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import meetingserver.MeetingServer
import org.jitsi.meet.sdk.BroadcastEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortLinkTest {
    private val server = MeetingServer().start()

    @After
    fun tearDown() {
        server.stop()
        resetLocalBroadcasts()
    }

    private fun share(activity: WrapperJitsiMeetActivity, toasts: Int): String {
        sendMeetingEvent(BroadcastEvent.Type.CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED, "id" to "mim_share_short")
        // toasts is the running total in this test, since awaitToast counts every toast shown so
        // far.
        assertEquals("已复制邀请链接", awaitToast(toasts))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip!!.getItemAt(0).text.toString()
    }

    /** The token of the first page that the activity put on the server. */
    private fun firstToken() = server.requests.first().removePrefix("PUT /sl-api/").removeSuffix(".html")

    /**
     * Redirects are not followed, so the shortener's 302 and its Location header can be read.
     */
    private fun get(url: String) = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }

    @Test
    fun theShortInviteLinkIsSharedAndReused() {
        val meeting = launchMeeting(server.url, "team")
        val activity = meeting.get()
        val shortUrl = share(activity, 1)
        val token = firstToken()
        // The page is put on the server before the shortener is called.
        assertEquals(listOf("PUT /sl-api/$token.html", "POST /ext-short/suorun"), server.requests)
        assertTrue(get("${server.url}/sl/$token").inputStream.readBytes().toString(Charsets.UTF_8)
            .contains("content=\"0;url=${server.url}/team\""))
        assertTrue(shortUrl.startsWith("http://localhost:${server.port}/"))
        assertEquals("${server.url}/sl/$token", get(shortUrl).getHeaderField("Location"))
        @Suppress("DEPRECATION")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("会议邀请链接：$shortUrl", send.getStringExtra(Intent.EXTRA_TEXT))

        assertEquals(shortUrl, share(activity, 2))
        // The last request is still the first PUT, so the second share called neither the page
        // store nor the shortener.
        assertEquals("PUT /sl-api/$token.html", server.requests.last())
        meeting.destroy()

        // A shortener on the meeting server's own host gives no external link: the local one is shared.
        server.shortUrlBase = server.url
        // This is the third toast overall, counted across both meetings.
        val other = share(launchMeeting(server.url, "other").get(), 3)
        assertEquals("${server.url}/sl/", other.substringBeforeLast('/') + "/")
        assertEquals(200, get(other).responseCode)
    }

    @Test
    fun theShortLinkIsDroppedOnceWhenTheMeetingEnds() {
        share(launchMeeting(server.url, "team").get(), 1)
        val token = firstToken()
        // The token is eight characters drawn from letters, digits, underscore and hyphen.
        assertTrue(token.matches(Regex("[A-Za-z0-9_-]{8}")))
        sendMeetingEvent(BroadcastEvent.Type.CONFERENCE_TERMINATED)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls, because the delete runs off the main thread; after 10 s it stops waiting and lets
        // the 404 check decide.
        while ("DELETE /sl-api/$token.html" !in server.requests && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(404, get("${server.url}/sl/$token").responseCode)

        sendMeetingEvent(BroadcastEvent.Type.READY_TO_CLOSE)
        Thread.sleep(300)
        // READY_TO_CLOSE after termination deletes nothing more, so exactly one DELETE was made.
        assertEquals(1, server.requests.count { it.startsWith("DELETE") })
    }
}
