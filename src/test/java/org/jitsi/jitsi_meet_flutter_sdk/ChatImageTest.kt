package org.jitsi.jitsi_meet_flutter_sdk

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import meetingserver.MeetingServer
import org.jitsi.meet.sdk.BroadcastEvent
import org.jitsi.meet.sdk.BroadcastIntentHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatImageTest {
    private val server = MeetingServer().start()
    /**
     * Eight bytes that are only compared byte for byte after the upload, the download and the
     * gallery save; their content is never parsed.
     */
    private val image = byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0, 13, 10, -1)
    /**
     * PickerProvider answers this URI's type and name, and the resolver's registered input stream
     * supplies its bytes.
     */
    private val picked = Uri.parse("content://picker.test/images/42")

    /** The gallery app's part: the picked image, its type and its name. */
    class PickerProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        // Every query returns one row with the display name, whatever the URI, projection or
        // selection.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DISPLAY_NAME)).apply { addRow(arrayOf("cat photo.png")) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @After
    fun tearDown() {
        server.stop()
        resetLocalBroadcasts()
    }

    private fun pickImage(activity: Activity) {
        // Registers the provider under the picked URI's authority, so type and name lookups on
        // that URI resolve.
        Robolectric.setupContentProvider(PickerProvider::class.java, "picker.test")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(image))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // Answering the chooser with RESULT_OK and the picked URI drives the activity's result
        // handling, which starts the upload in the background.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    @Test
    fun aPickedImageIsUploadedAndItsLinkSentToTheChat() {
        // Only the action strings are kept, because recordCommands filters by action; the
        // arguments passed to the builders don't matter.
        val openChat = BroadcastIntentHelper.buildOpenChatIntent("").action!!
        val sendMessage = BroadcastIntentHelper.buildSendChatMessageIntent("", "").action!!
        val commands = recordCommands(openChat, sendMessage)
        // The URL has a trailing slash and the room name has a space. The assertions below expect
        // the path under team_room with no doubled slash.
        val activity = launchMeeting("${server.url}/", "team room").get()
        quickImageButton(activity).performClick()
        pickImage(activity)

        assertEquals("图片链接已发送", awaitToast(1))
        assertEquals(listOf(openChat, sendMessage), commands.map { it.action })
        val link = commands[1].getStringExtra("message")!!
        val prefix = "${server.url}/file-sharing/storage/team_room/"
        // Only the prefix is fixed; the activity chooses the file id that follows it.
        assertEquals(prefix, link.substring(0, prefix.length))
        // Exactly one request so far; the download below comes after this check, so it is not
        // counted.
        assertEquals(listOf("POST /file-sharing/sessions/team_room/files"), server.requests)
        val download = URL(link).openConnection() as HttpURLConnection
        assertEquals("image/png", download.contentType)
        assertArrayEquals(image, download.inputStream.readBytes())

        // The overflow item mim_send_image is a second way into the picker, and it also starts a
        // chooser.
        sendMeetingEvent(BroadcastEvent.Type.CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED, "id" to "mim_send_image")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aRefusedUploadIsReported() {
        // The server is stopped before launch, so the upload connection fails and the activity
        // reports the failure.
        server.stop()
        val activity = launchMeeting(server.url, "team").get()
        sendMeetingEvent(BroadcastEvent.Type.CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED, "id" to "mim_send_image")
        pickImage(activity)
        assertEquals("发送图片失败", awaitToast(1))
    }

    @Test
    fun aSaveLinkStoresTheImageInTheGalleryAtStartAndWhileTheMeetingRuns() {
        // "webpfile" has no extension. The expected display name "webpfile.webp" shows that the
        // extension comes from the served type.
        upload("webpfile", "image/webp")
        upload("shot.png", "image/png")
        val app = RuntimeEnvironment.getApplication()
        val resolver = app.contentResolver
        val saved = listOf(ByteArrayOutputStream(), ByteArrayOutputStream())
        shadowOf(resolver).setNextDatabaseIdForInserts(0) // the inserts get the ids 1 and 2
        // Registers an output stream at each URI the inserts will get, so the bytes written to the
        // gallery can be checked.
        saved.forEachIndexed { i, output ->
            shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1L + i), output)
        }
        val link = { file: String -> Intent(Intent.ACTION_VIEW, Uri.parse("mimsave://save?url=${server.url}/file-sharing/storage/team/$file")) }
        // The mimsave scheme must resolve to this activity through the manifest.
        assertEquals(WrapperJitsiMeetActivity::class.java.name, app.packageManager.resolveActivity(link("webpfile"), 0)!!.activityInfo.name)

        // The first link is the launch intent; the second arrives through onNewIntent while the
        // meeting is running.
        val meeting = Robolectric.buildActivity(WrapperJitsiMeetActivity::class.java, link("webpfile")).setup()
        assertEquals("图片已保存到相册", awaitToast(1))
        meeting.newIntent(link("shot.png"))
        assertEquals("图片已保存到相册", awaitToast(2))

        val inserted = shadowOf(resolver).insertStatements.map { it.contentValues }
        assertEquals(listOf("webpfile.webp", "shot.png"), inserted.map { it.getAsString(MediaStore.Images.Media.DISPLAY_NAME) })
        assertEquals(listOf("image/webp", "image/png"), inserted.map { it.getAsString(MediaStore.Images.Media.MIME_TYPE) })
        assertEquals(setOf("Pictures/MeetPhotos"), inserted.map { it.getAsString(MediaStore.Images.Media.RELATIVE_PATH) }.toSet())
        saved.forEach { assertArrayEquals(image, it.toByteArray()) }
        // There are two updates, one per saved image, and each sets IS_PENDING to 0 after the
        // write.
        assertEquals(listOf(0, 0), shadowOf(resolver).updateStatements.map { it.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING) })

        // An empty url parameter gives an error toast instead of a download.
        meeting.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mimsave://save?url=")))
        assertEquals("保存失败：图片地址为空", awaitToast(3))
    }

    /** Another participant's upload: the multipart POST that the meeting's file sharing makes. */
    private fun upload(fileId: String, type: String) {
        val boundary = "participant-upload"
        val connection = URL("${server.url}/file-sharing/sessions/team/files").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Two parts: JSON metadata naming the fileId, then the file with its Content-Type. The
        // server stores it under team/fileId and later serves it with that type.
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"metadata\"\r\n\r\n{\"fileId\":\"$fileId\"}\r\n" +
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileId\"\r\nContent-Type: $type\r\n\r\n"
        connection.outputStream.use { it.write(head.toByteArray() + image + "\r\n--$boundary--\r\n".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }
}
