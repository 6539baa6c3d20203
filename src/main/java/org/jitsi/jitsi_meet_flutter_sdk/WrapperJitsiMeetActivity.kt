/*
 * Extends the Jitsi Meet SDK activity to pass every conference broadcast event on to a shared
 * event stream handler, and adds three features around the call. It uploads a picked image to the
 * meeting server's file-sharing endpoint and posts the link in chat. It saves a remote image to
 * the gallery when the activity is opened with an internal save URI. It builds short invite links
 * stored on the server as redirect pages. onCreate reads the server URL and room from intent
 * extras, registers the receiver, adds a floating button and handles a save intent, and onDestroy
 * unregisters the receiver. Network work runs on plain background threads, and toasts are posted
 * back to the UI thread. Short-link tokens are cached per room in shared preferences and cleared
 * at most once per activity instance when the conference ends.
 */
package org.jitsi.jitsi_meet_flutter_sdk

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID

import kotlin.concurrent.thread

import org.jitsi.meet.sdk.BroadcastEvent
import org.jitsi.meet.sdk.BroadcastIntentHelper
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.json.JSONArray
import org.json.JSONObject

class WrapperJitsiMeetActivity : JitsiMeetActivity() {
    /**
     * Taken from a singleton, so every instance of this activity feeds the same event stream.
     */
    private val eventStreamHandler = JitsiMeetEventStreamHandler.instance
    /**
     * Replaced in onCreate by the normalized extra; later URL building appends paths directly,
     * which relies on normalizeServerUrl stripping trailing slashes.
     */
    private var meetingServerUrl = DEFAULT_SERVER_URL
    /**
     * Holds the room after safePart, so it only contains letters, digits, '.', '_' and '-'.
     */
    private var meetingRoomName = DEFAULT_ROOM
    private var quickImageButton: ImageButton? = null
    /**
     * Both CONFERENCE_TERMINATED and READY_TO_CLOSE call cleanupShortInviteLinkAsync; this flag
     * makes the second call a no-op.
     */
    private var shortlinkCleanupTriggered = false
    /**
     * Carries the image URL across the permission dialog on pre-Q devices, from
     * ensureSavePermissionThenSave to onRequestPermissionsResult; it holds one URL at a time.
     */
    private var pendingSaveImageUrl: String? = null

    /**
     * Delegates to onBroadcastReceived so the event handling can use the activity's members.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBroadcastReceived(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the lock-screen window settings are in place before the
        // SDK activity sets itself up.
        showOnLockscreen()
        super.onCreate(savedInstanceState)
        meetingServerUrl = normalizeServerUrl(intent?.getStringExtra(EXTRA_SERVER_URL))
        // The room extra is sanitized before use in URLs and preference keys, e.g. "my room#1"
        // becomes "my_room_1".
        meetingRoomName = safePart(intent?.getStringExtra(EXTRA_ROOM_NAME) ?: DEFAULT_ROOM)
        registerForBroadcastMessages()
        // Looks up the window's content frame, so it runs after super.onCreate has set up the
        // view.
        setupQuickImageButton()
        // A launch through a mimsave URI starts the save flow here; later URIs arrive through
        // onNewIntent.
        handleInternalSaveIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later getIntent() returns the newest one, not the launch
        // intent.
        setIntent(intent)
        handleInternalSaveIntent(intent)
    }

    private fun normalizeServerUrl(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            return DEFAULT_SERVER_URL
        }
        return value.trimEnd('/')
    }

    private fun showOnLockscreen() {
        // API 27 and above uses the activity methods; the older flag path also keeps the screen
        // on, which the newer path does not request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    private fun handleInternalSaveIntent(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        if (!data.scheme.equals(INTERNAL_SAVE_SCHEME, ignoreCase = true)) {
            return false
        }
        if (!data.host.equals(INTERNAL_SAVE_HOST, ignoreCase = true)) {
            return false
        }
        // getQueryParameter returns the decoded value, so the image URL can be percent-encoded
        // inside the save URI.
        val imageUrl = data.getQueryParameter("url")?.trim().orEmpty()
        if (imageUrl.isBlank()) {
            showToast("保存失败：图片地址为空")
            return true
        }
        ensureSavePermissionThenSave(imageUrl)
        return true
    }

    /**
     * On Android 10 and above the save goes through MediaStore without a storage permission. Older
     * versions save at once if WRITE_EXTERNAL_STORAGE is held; otherwise they park the URL and
     * request the permission, and the save resumes in onRequestPermissionsResult.
     */
    private fun ensureSavePermissionThenSave(imageUrl: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageToGallery(imageUrl)
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            saveImageToGallery(imageUrl)
            return
        }
        // A second request before the dialog answers overwrites this, so only the latest URL is
        // saved.
        pendingSaveImageUrl = imageUrl
        requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Subscribes to the action of every BroadcastEvent.Type through the local broadcast manager,
     * so all SDK events reach onBroadcastReceived until onDestroy unregisters the receiver.
     */
    private fun registerForBroadcastMessages() {
        val filter = IntentFilter()
        for (type in BroadcastEvent.Type.values()) {
            filter.addAction(type.action)
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, filter)
    }

    /**
     * Adds a 44dp square button at the bottom end of the content frame, 14dp from the edge and
     * 86dp above the bottom, which opens the image picker on click.
     */
    private fun setupQuickImageButton() {
        // If the content frame cannot be found, no button is added and quickImageButton stays
        // null.
        val root = findViewById<ViewGroup>(android.R.id.content) ?: return
        val button = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_gallery)
            contentDescription = ""
            setBackgroundResource(android.R.drawable.btn_default)
            alpha = 0.92f
        }
        val size = dp(44)
        val params = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            marginEnd = dp(14)
            bottomMargin = dp(QUICK_IMAGE_BUTTON_BASE_MARGIN_DP)
        }
        button.setOnClickListener { openImagePicker() }
        button.visibility = View.VISIBLE
        root.addView(button, params)
        quickImageButton = button
    }

    /**
     * Rebuilds the SDK event from the intent and forwards it to the matching handler method. Join
     * events first force audio and video muted, end-of-call events first start the short-link
     * cleanup, and overflow-menu presses with the two known button ids start an action locally.
     * Types not listed fall into the else branch and are dropped.
     */
    private fun onBroadcastReceived(intent: Intent?) {
        if (intent == null) {
            return
        }
        val event = BroadcastEvent(intent)
        val data = event.data
        when (event.type) {
            BroadcastEvent.Type.CONFERENCE_WILL_JOIN -> {
                enforceMutedStateOnJoin()
                eventStreamHandler.conferenceWillJoin(data)
            }
            BroadcastEvent.Type.CONFERENCE_JOINED -> {
                enforceMutedStateOnJoin()
                eventStreamHandler.conferenceJoined(data)
            }
            BroadcastEvent.Type.CONFERENCE_TERMINATED -> {
                cleanupShortInviteLinkAsync("conference_terminated")
                eventStreamHandler.conferenceTerminated(data)
            }
            BroadcastEvent.Type.PARTICIPANT_JOINED -> eventStreamHandler.participantJoined(data)
            BroadcastEvent.Type.PARTICIPANT_LEFT -> eventStreamHandler.participantLeft(data)
            BroadcastEvent.Type.AUDIO_MUTED_CHANGED -> {
                eventStreamHandler.audioMutedChanged(data)
            }
            BroadcastEvent.Type.VIDEO_MUTED_CHANGED -> eventStreamHandler.videoMutedChanged(data)
            BroadcastEvent.Type.ENDPOINT_TEXT_MESSAGE_RECEIVED -> eventStreamHandler.endpointTextMessageReceived(data)
            BroadcastEvent.Type.SCREEN_SHARE_TOGGLED -> eventStreamHandler.screenShareToggled(data)
            BroadcastEvent.Type.CHAT_MESSAGE_RECEIVED -> eventStreamHandler.chatMessageReceived(data)
            BroadcastEvent.Type.CHAT_TOGGLED -> eventStreamHandler.chatToggled(data)
            BroadcastEvent.Type.PARTICIPANTS_INFO_RETRIEVED -> eventStreamHandler.participantsInfoRetrieved(data)
            BroadcastEvent.Type.READY_TO_CLOSE -> {
                cleanupShortInviteLinkAsync("ready_to_close")
                eventStreamHandler.readyToClose()
            }
            BroadcastEvent.Type.CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED -> {
                // A missing or non-string id gives null, so no local action runs, but the press is
                // still forwarded to the event stream below.
                val buttonId = (data?.get("id") as? String)?.trim()
                if (buttonId == CUSTOM_IMAGE_BUTTON_ID) {
                    openImagePicker()
                } else if (buttonId == CUSTOM_SHORT_SHARE_BUTTON_ID) {
                    shareShortInviteLink()
                }
                eventStreamHandler.customOverflowMenuButtonPressed(data)
            }
            else -> Unit
        }
    }

    /**
     * Sends the muted state at once and again 350, 1200 and 2200 ms later. Since both
     * CONFERENCE_WILL_JOIN and CONFERENCE_JOINED call this, one join sends up to eight rounds. If
     * the window is null, only the immediate round is sent.
     */
    private fun enforceMutedStateOnJoin() {
        sendMuteState(true)
        window?.decorView?.postDelayed({ sendMuteState(true) }, 350L)
        window?.decorView?.postDelayed({ sendMuteState(true) }, 1200L)
        window?.decorView?.postDelayed({ sendMuteState(true) }, 2200L)
    }

    /**
     * Audio and video are sent in separate try blocks, so a failure building or sending one does
     * not stop the other.
     */
    private fun sendMuteState(muted: Boolean) {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        try {
            broadcastManager.sendBroadcast(BroadcastIntentHelper.buildSetAudioMutedIntent(muted))
        } catch (_: Exception) {
            // ignore
        }
        try {
            broadcastManager.sendBroadcast(BroadcastIntentHelper.buildSetVideoMutedIntent(muted))
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Asks for any openable image through a chooser; the picked URI comes back in onActivityResult
     * under PICK_IMAGE_REQUEST_CODE, and a failure to start the chooser shows a toast.
     */
    private fun openImagePicker() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            startActivityForResult(Intent.createChooser(intent, ""), PICK_IMAGE_REQUEST_CODE)
        } catch (_: Exception) {
            showToast("无法打开图片选择器")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from other requests, and cancelled picks, are ignored; an OK result without a
        // data URI is ignored too.
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return
        }
        val uri = data?.data ?: return
        uploadAndSendImage(uri)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request started in ensureSavePermissionThenSave is handled here.
        if (requestCode != STORAGE_PERMISSION_REQUEST_CODE) {
            return
        }
        // Only one permission is requested, so the first result decides. The pending URL is
        // cleared before the check, which means a denial drops it and a new save must start again.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        val url = pendingSaveImageUrl
        pendingSaveImageUrl = null
        if (!granted || url.isNullOrBlank()) {
            showToast("")
            return
        }
        saveImageToGallery(url)
    }

    /**
     * Upload and chat broadcast run on a new thread because both do network I/O; any exception
     * from either step ends in the failure toast instead of the success one.
     */
    private fun uploadAndSendImage(imageUri: Uri) {
        thread(name = "mim-image-upload") {
            try {
                val downloadUrl = uploadImageToFileSharing(imageUri)
                sendImageChatMessage(downloadUrl)
                showToast("图片链接已发送")
            } catch (_: Exception) {
                showToast("发送图片失败")
            }
        }
    }

    /**
     * Downloads the image with GET (20 s connect, 30 s read, redirects followed), then writes it
     * to Pictures/MeetPhotos. Pre-Q devices write a file directly and have it scanned; Android 10
     * and above insert a pending MediaStore row. Any failure is logged and reported by toast.
     */
    private fun saveImageToGallery(imageUrl: String) {
        thread(name = "mim-image-save") {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(imageUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.connectTimeout = 20000
                connection.readTimeout = 30000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")
                connection.connect()
                val code = connection.responseCode
                // Non-2xx responses become an IOException, so they take the same failure path as
                // network errors.
                if (code !in 200..299) {
                    throw IOException("image-download-failed:$code")
                }

                // Parameters are stripped and non-image types are replaced: "image/png; charset=x"
                // gives "image/png", while "text/html" or a missing header gives "image/jpeg".
                val contentType = connection.contentType
                    ?.substringBefore(';')
                    ?.takeIf { it.startsWith("image/") }
                    ?: "image/jpeg"
                val fileName = buildSaveFileName(imageUrl, contentType)
                Log.d(SAVE_TAG, "Saving image $fileName from $imageUrl")

                connection.inputStream.use { input ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Legacy path for Android 9 and below when WRITE_EXTERNAL_STORAGE is granted.
                        @Suppress("DEPRECATION")
                        val baseDir = File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "MeetPhotos"
                        )
                        // mkdirs may fail, for example on storage that is not mounted, and that
                        // ends in the failure toast.
                        if (!baseDir.exists() && !baseDir.mkdirs()) {
                            throw IOException("" + baseDir.absolutePath)
                        }
                        val outputFile = File(baseDir, fileName)
                        // Rejects any name whose canonical path resolves outside MeetPhotos; the
                        // separator suffix stops a sibling such as "MeetPhotos2" from passing the
                        // prefix test.
                        val basePath = baseDir.canonicalPath + File.separator
                        if (!outputFile.canonicalPath.startsWith(basePath)) {
                            throw IOException("invalid-file-name")
                        }
                        outputFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        // Registers the new file with the media scanner so it shows up in the
                        // gallery.
                        MediaScannerConnection.scanFile(
                            this,
                            arrayOf(outputFile.absolutePath),
                            arrayOf(contentType),
                            null
                        )
                    } else {
                        // IS_PENDING 1 keeps the new row hidden from other apps until the bytes
                        // are written and the flag is cleared below.
                        val values = ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                            put(MediaStore.Images.Media.MIME_TYPE, contentType)
                            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MeetPhotos")
                            put(MediaStore.Images.Media.IS_PENDING, 1)
                        }
                        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            ?: throw IOException("media-store-insert-failed")
                        // If the stream cannot be opened or the copy fails, the row is deleted so
                        // no empty pending entry is left behind.
                        try {
                            contentResolver.openOutputStream(uri)?.use { output ->
                                input.copyTo(output)
                            } ?: throw IOException("media-store-open-output-failed")
                        } catch (e: Throwable) {
                            contentResolver.delete(uri, null, null)
                            throw e
                        }
                        try {
                            // Clears the insert values and reuses the object to send only
                            // IS_PENDING 0, which publishes the image.
                            values.clear()
                            values.put(MediaStore.Images.Media.IS_PENDING, 0)
                            contentResolver.update(uri, values, null, null)
                        } catch (e: Throwable) {
                            contentResolver.delete(uri, null, null)
                            throw e
                        }
                    }
                }
                // Reached only after the input stream is closed and the file or row is complete.
                showToast("图片已保存到相册")
            } catch (t: Throwable) {
                Log.e(SAVE_TAG, "Save image failed", t)
                showToast("")
            } finally {
                // Disconnects on both success and failure; a failed URL parse leaves connection
                // null.
                connection?.disconnect()
            }
        }
    }

    private fun buildSaveFileName(imageUrl: String, mimeType: String): String {
        val rawName = Uri.parse(imageUrl).lastPathSegment
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.takeIf { it.isNotBlank() }
            ?.let { safePart(it) }
            .orEmpty()
        val extension = when {
            rawName.substringAfterLast('.', "").isNotBlank() -> rawName.substringAfterLast('.', "")
            mimeType.endsWith("png", ignoreCase = true) -> "png"
            mimeType.endsWith("webp", ignoreCase = true) -> "webp"
            mimeType.endsWith("gif", ignoreCase = true) -> "gif"
            else -> "jpg"
        }
        // substringBeforeLast returns the whole name when it has no dot; a name with no usable
        // base falls back to the current time in milliseconds.
        val base = rawName.substringBeforeLast('.', rawName).takeIf { it.isNotBlank() }
            ?: ("" + System.currentTimeMillis())
        return "${safePart(base)}.$extension"
    }

    /**
     * Sends a two-part multipart POST to {server}/file-sharing/sessions/{room}/files, with a JSON
     * metadata part followed by the raw image bytes. It returns
     * {server}/file-sharing/storage/{room}/{fileId}, using the fileId from the response when one
     * is present. Errors are thrown to the caller.
     */
    private fun uploadImageToFileSharing(imageUri: Uri): String {
        val room = safePart(if (meetingRoomName.isBlank()) DEFAULT_ROOM else meetingRoomName)
        val fallbackName = "image_${System.currentTimeMillis()}.jpg"
        // The display name comes from the content provider, then from the last path segment, and
        // only then from the timestamped fallback.
        val originalName = queryDisplayName(imageUri) ?: fallbackName
        val safeName = safePart(originalName)
        val mimeType = contentResolver.getType(imageUri) ?: "application/octet-stream"
        // Ten random token characters plus the last four digits of the clock, zero-padded: a time
        // ending in 0042 gives a 14-character id ending "0042".
        val fileId = safePart(makeToken(10) + (System.currentTimeMillis() % 10000).toString().padStart(4, '0'))
        val metadataJson = JSONObject()
            .put("fileId", fileId)
            .put("fileName", safeName)
            .toString()

        // safePart leaves only letters, digits, '.', '_' and '-', which URLEncoder does not
        // change, so this path and the returned storage URL use the same room text.
        val postUrl = "$meetingServerUrl/file-sharing/sessions/${URLEncoder.encode(room, "UTF-8")}/files"
        // The boundary comes from a random UUID with its dashes removed, which makes a clash with
        // the image bytes unlikely.
        val boundary = "" + UUID.randomUUID().toString().replace("-", "")
        val connection = (URL(postUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doInput = true
            doOutput = true
            useCaches = false
            connectTimeout = 20000
            readTimeout = 30000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        try {
            // Each part starts with the boundary line, then headers, a blank line, the content and
            // a CRLF; the closing boundary with trailing dashes ends the body. The image is
            // streamed straight from the content resolver, and a null stream aborts the upload.
            connection.outputStream.use { output ->
                fun writeText(value: String) {
                    output.write(value.toByteArray(Charsets.UTF_8))
                }

                writeText("--$boundary\r\n")
                writeText("Content-Disposition: form-data; name=\"metadata\"\r\n")
                writeText("Content-Type: application/json; charset=UTF-8\r\n\r\n")
                writeText(metadataJson)
                writeText("\r\n")

                writeText("--$boundary\r\n")
                writeText("Content-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\n")
                writeText("Content-Type: $mimeType\r\n\r\n")

                contentResolver.openInputStream(imageUri)?.use { input ->
                    input.copyTo(output)
                } ?: throw IOException("Cannot open image stream")

                writeText("\r\n")
                writeText("--$boundary--\r\n")
                output.flush()
            }

            // Reading the response code after the body stream is closed completes the request; on
            // failure the error stream body goes into the exception message.
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (code !in 200..299) {
                throw IOException("Upload failed: HTTP $code $body")
            }
            // A 2xx body must be JSON or JSONObject throws and the upload counts as failed; a JSON
            // body without fileId falls back to the locally generated id.
            val serverFileId = JSONObject(body).optString("fileId", fileId)
            val finalFileId = safePart(serverFileId)
            return "$meetingServerUrl/file-sharing/storage/$room/$finalFileId"
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Opens the chat panel and then sends the image URL as a chat message, both through SDK
     * broadcast intents.
     */
    private fun sendImageChatMessage(imageUrl: String) {
        val openChat = BroadcastIntentHelper.buildOpenChatIntent("")
        LocalBroadcastManager.getInstance(this).sendBroadcast(openChat)

        val send = BroadcastIntentHelper.buildSendChatMessageIntent("", imageUrl)
        LocalBroadcastManager.getInstance(this).sendBroadcast(send)
    }

    /**
     * Reads this room's cached token and removes it and the cached external URL from preferences
     * before any request, so the local cache is cleared even if the delete fails. Only a token of
     * exactly eight allowed characters is then deleted on the server with DELETE
     * {server}/sl-api/{token}.html; an empty or malformed value stops here.
     */
    private fun cleanupShortInviteLinkAsync(trigger: String) {
        if (shortlinkCleanupTriggered) {
            return
        }
        shortlinkCleanupTriggered = true
        val room = safePart(if (meetingRoomName.isBlank()) DEFAULT_ROOM else meetingRoomName)
        val prefs = getSharedPreferences(SHORTLINK_PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString(room, null)?.trim().orEmpty()
        prefs.edit()
            .remove(room)
            .remove("${room}_external")
            .apply()
        if (!SHORT_TOKEN_REGEX.matches(token)) {
            return
        }
        // The thread name records which event triggered the cleanup.
        thread(name = "mim-short-delete-$trigger") {
            var connection: HttpURLConnection? = null
            try {
                val encoded = URLEncoder.encode(token, "UTF-8")
                val deleteUrl = "$meetingServerUrl/sl-api/${encoded}.html"
                connection = (URL(deleteUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "DELETE"
                    doInput = true
                    useCaches = false
                    connectTimeout = 12000
                    readTimeout = 12000
                }
                // Reading the response code is what makes the DELETE request go out; the code
                // itself is not checked.
                connection.responseCode
            } catch (_: Exception) {
                // Best effort cleanup.
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Builds the short URL off the UI thread because it needs network calls, copies it to the
     * clipboard, then opens a share chooser on the UI thread. The same toast appears whether or
     * not the chooser could start, since the link is already copied by then.
     */
    private fun shareShortInviteLink() {
        thread(name = "mim-share-short") {
            try {
                val shortUrl = ensureShortInviteUrl()
                copyToClipboard(shortUrl)
                runOnUiThread {
                    try {
                        val shareText = "会议邀请链接：$shortUrl"
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, shareText)
                        }
                        startActivity(Intent.createChooser(intent, ""))
                        showToast("已复制邀请链接")
                    } catch (_: Exception) {
                        showToast("已复制邀请链接")
                    }
                }
            } catch (_: Exception) {
                showToast("邀请链接生成失败")
            }
        }
    }

    /**
     * Returns a short invite URL for {server}/{room}. A cached valid token is first reused: its
     * redirect page is PUT again, and then the cached external URL, a newly requested one, or
     * {server}/sl/{token} is returned, in that order. If reusing fails, up to four new tokens are
     * tried; each success is saved under the room key. For example, token "Ab3_x-9Z" maps
     * {server}/sl/Ab3_x-9Z to {server}/{room}.
     */
    private fun ensureShortInviteUrl(): String {
        val room = safePart(if (meetingRoomName.isBlank()) DEFAULT_ROOM else meetingRoomName)
        val inviteUrl = "$meetingServerUrl/$room" + ""
        val prefs = getSharedPreferences(SHORTLINK_PREFS, Context.MODE_PRIVATE)
        val externalUrlKey = "${room}_external"
        val existingToken = prefs.getString(room, null)?.trim().orEmpty()
        if (SHORT_TOKEN_REGEX.matches(existingToken)) {
            try {
                createShortMapping(existingToken, inviteUrl)
                val localShortUrl = meetingServerUrl + "/sl/" + existingToken
                val cachedExternalUrl = prefs.getString(externalUrlKey, null)?.trim().orEmpty()
                if (isExternalHttpUrl(cachedExternalUrl)) {
                    return cachedExternalUrl
                }
                val externalUrl = requestExternalShortUrl(localShortUrl)
                if (externalUrl != null) {
                    prefs.edit().putString(externalUrlKey, externalUrl).apply()
                    return externalUrl
                }
                return localShortUrl
            } catch (_: Exception) {
                // Fall through and create a new token.
            }
        }

        // Only createShortMapping can throw here, because requestExternalShortUrl returns null on
        // failure, so a retry means the PUT failed for that token.
        repeat(4) {
            val token = makeToken()
            try {
                createShortMapping(token, inviteUrl)
                prefs.edit().putString(room, token).apply()
                val localShortUrl = meetingServerUrl + "/sl/" + token
                val externalUrl = requestExternalShortUrl(localShortUrl)
                if (externalUrl != null) {
                    prefs.edit().putString(externalUrlKey, externalUrl).apply()
                    return externalUrl
                }
                return localShortUrl
            } catch (_: Exception) {
                // Retry with a new token.
            }
        }
        // Caught in shareShortInviteLink, which then shows the link-generation failure toast.
        throw IOException("shortlink-create-failed")
    }

    /**
     * Tries up to three random tokens to map the image URL to {server}/sl/{token}, and returns the
     * original URL unchanged if every PUT fails.
     */
    private fun compactImageUrl(imageUrl: String): String {
        repeat(3) {
            val token = makeToken()
            try {
                createShortMapping(token, imageUrl)
                return meetingServerUrl + "/sl/" + token
            } catch (_: Exception) {
                // Retry with a new token.
            }
        }
        return imageUrl
    }

    /**
     * PUTs a redirect HTML page to {server}/sl-api/{token}.html, with the token URL-encoded and 15
     * s timeouts; any non-2xx response or I/O error is thrown to the caller.
     */
    private fun createShortMapping(token: String, inviteUrl: String) {
        val encoded = URLEncoder.encode(token, "UTF-8")
        val apiUrl = "$meetingServerUrl/sl-api/$encoded.html"
        val html = makeRedirectHtml(inviteUrl)
        val connection = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doInput = true
            doOutput = true
            useCaches = false
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Content-Type", "text/html; charset=utf-8")
        }
        try {
            connection.outputStream.use { output ->
                output.write(html.toByteArray(Charsets.UTF_8))
                output.flush()
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("shortlink-put-failed:$code")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * POSTs a JSON request to {server}/ext-short/suorun asking for a link that expires after
     * SUORUN_EXPIRE_DAYS. Non-2xx status, a blank body, an exception or an unparsable reply all
     * give null, so callers fall back to the local short URL.
     */
    private fun requestExternalShortUrl(localShortUrl: String): String? {
        val suorunApi = "$meetingServerUrl/ext-short/suorun"
        val payload = JSONObject()
            .put("url", localShortUrl)
            .put("expire", SUORUN_EXPIRE_DAYS)
            .put("custom_code", "")
            .put("password", "")
            .put("ua_stay", 0)
            .put("ua_plan", JSONArray(listOf("", "", "", "")))
            .put("site_id", 1)
            .toString()
        val connection = (URL(suorunApi).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doInput = true
            doOutput = true
            useCaches = false
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return try {
            connection.outputStream.use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
                output.flush()
            }
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText().trim() }
                .orEmpty()
            if (code !in 200..299 || body.isBlank()) {
                return null
            }
            parseExternalShortUrl(body)
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun parseExternalShortUrl(body: String): String? {
        try {
            val json = JSONObject(body)
            if (json.optInt("code") != 1) {
                return null
            }
            val data = json.optJSONObject("data")
            val shortUrl = data?.optString("short_url").orEmpty()
            if (shortUrl.isNotBlank()) {
                return normalizeExternalUrl(shortUrl)
            }
            return normalizeExternalUrl(data?.optString("site_url").orEmpty())
        } catch (_: Exception) {
            // fallback to raw url extraction
        }
        val regex = Regex("https?://[^\\s\\\"'<>]+")
        val matched = regex.find(body)?.value.orEmpty()
        return normalizeExternalUrl(matched)
    }

    private fun normalizeExternalUrl(raw: String): String? {
        val value = raw.trim()
        if (value.isBlank()) {
            return null
        }
        val normalized = if (value.startsWith("http://") || value.startsWith("https://")) {
            value
        } else {
            "https://${value.trimStart(*charArrayOf())}"
        }
        return if (isExternalHttpUrl(normalized)) normalized else null
    }

    /**
     * Accepts http or https URLs whose host differs, ignoring case, from the meeting server's
     * host, so a link back to the server itself is not treated as external; URLs that fail to
     * parse give false.
     */
    private fun isExternalHttpUrl(url: String): Boolean {
        return try {
            val parsed = URL(url)
            val serverHost = URL(meetingServerUrl).host
            (parsed.protocol == "http" || parsed.protocol == "https") &&
                !parsed.host.equals(serverHost, ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The page redirects at once with a zero-second meta refresh and also shows the target as a
     * link; the URL is escaped before it is placed into the attribute and the text.
     */
    private fun makeRedirectHtml(inviteUrl: String): String {
        val safeUrl = escapeHtml(inviteUrl)
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><meta http-equiv=\"refresh\" content=\"0;url=$safeUrl\"><title>会议邀请</title></head><body><p>正在跳转：<a href=\"$safeUrl\">$safeUrl</a></p></body></html>"
    }

    /**
     * Double and single quotes become character references, so the URL cannot close the content or
     * href attribute early.
     */
    private fun escapeHtml(raw: String): String {
        return raw
            .replace("&", "")
            .replace("<", "")
            .replace(">", "")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Returns without copying if the clipboard service is unavailable.
     */
    private fun copyToClipboard(text: String) {
        val manager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        manager.setPrimaryClip(ClipData.newPlainText("invite_link", text))
    }

    /**
     * For content URIs, the provider's DISPLAY_NAME is used when a row has one. Otherwise the last
     * path segment is used: "/storage/x/pic.jpg" gives "pic.jpg", while a path ending in '/' is
     * returned whole, and a URI with no path gives null.
     */
    private fun queryDisplayName(uri: Uri): String? {
        if (uri.scheme == "content") {
            contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(index)
                }
            }
        }
        val path = uri.path ?: return null
        val slash = path.lastIndexOf('/')
        return if (slash >= 0 && slash < path.length - 1) path.substring(slash + 1) else path
    }

    /**
     * Scales by screen density and truncates, e.g. 44dp at density 2.75 gives 121 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Posts to the UI thread, so the background threads in this class can call it directly.
     */
    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Matches the registration in onCreate, so the SDK stops delivering events to this
        // instance once it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    companion object {
        private const val DEFAULT_SERVER_URL = "https://meet.example"
        private const val DEFAULT_ROOM = "meeting"
        private const val SAFE_PART_FALLBACK = ""
        private const val EXTRA_SERVER_URL = "mim_server_url"
        private const val EXTRA_ROOM_NAME = "mim_room_name"
        private const val CUSTOM_IMAGE_BUTTON_ID = "mim_send_image"
        private const val CUSTOM_SHORT_SHARE_BUTTON_ID = "mim_share_short"
        /**
         * The two request codes tell the picker result apart from the storage permission result.
         */
        private const val PICK_IMAGE_REQUEST_CODE = 38081
        private const val STORAGE_PERMISSION_REQUEST_CODE = 38082
        private const val INTERNAL_SAVE_SCHEME = "mimsave"
        private const val INTERNAL_SAVE_HOST = "save"
        private const val QUICK_IMAGE_BUTTON_BASE_MARGIN_DP = 86
        private const val SHORTLINK_PREFS = "mim_shortlinks"
        /**
         * Shared by makeToken's default length and SHORT_TOKEN_REGEX, so generated and cached
         * tokens are checked against the same length.
         */
        private const val SHORTLINK_TOKEN_LENGTH = 8
        private const val SUORUN_EXPIRE_DAYS = 7
        /**
         * 64 characters, all of them letters, digits, '_' or '-', so tokens pass safePart and
         * URLEncoder unchanged.
         */
        private const val TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
        private const val SAVE_TAG = ""
        /**
         * matches() requires the whole string, so only exactly eight characters from this set
         * pass; an empty or longer value fails.
         */
        private val SHORT_TOKEN_REGEX = Regex("[A-Za-z0-9_-]{$SHORTLINK_TOKEN_LENGTH}")
        private val random = SecureRandom()

        /**
         * Starts this activity with the SDK conference options under the SDK's intent action, plus
         * the server URL and room that onCreate reads. A context that is not an Activity needs
         * FLAG_ACTIVITY_NEW_TASK to start an activity.
         */
        fun launch(
            context: Context,
            options: JitsiMeetConferenceOptions?,
            serverUrl: String?,
            room: String?
        ) {
            val intent = Intent(context, WrapperJitsiMeetActivity::class.java)
            intent.action = "org.jitsi.meet.CONFERENCE"
            intent.putExtra("JitsiMeetConferenceOptions", options)
            intent.putExtra(EXTRA_SERVER_URL, serverUrl)
            intent.putExtra(EXTRA_ROOM_NAME, room)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }

        /**
         * Replaces each character outside letters, digits, '.', '_' and '-' with '_', uses
         * SAFE_PART_FALLBACK when the result is empty, and caps the length at 180 characters.
         */
        private fun safePart(value: String): String {
            val cleaned = value.replace(Regex("[^A-Za-z0-9._-]"), "_").trim(*charArrayOf())
            return (cleaned.ifEmpty { SAFE_PART_FALLBACK }).take(180)
        }

        /**
         * Each character is drawn independently from TOKEN_CHARS with SecureRandom; at the default
         * length of 8 there are 64^8, that is 2^48, possible tokens.
         */
        private fun makeToken(length: Int = SHORTLINK_TOKEN_LENGTH): String {
            val sb = StringBuilder(length)
            for (i in 0 until length) {
                sb.append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)])
            }
            return sb.toString()
        }
    }
}
