/*
 * Forwards meeting events to the Flutter app over an event channel. Each public method wraps its
 * event name and data as a map with the keys "event" and "data", then hands it to the sink that
 * onListen stored. One shared instance serves all callers. Events sent before onListen or after
 * onCancel are dropped, because the sink is null then.
 */
package org.jitsi.jitsi_meet_flutter_sdk

import io.flutter.plugin.common.EventChannel

class JitsiMeetEventStreamHandler private constructor() : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun conferenceWillJoin(data: Map<String, Any?>?) = send("conferenceWillJoin", data)

    fun conferenceJoined(data: Map<String, Any?>?) = send("conferenceJoined", data)

    fun conferenceTerminated(data: Map<String, Any?>?) = send("conferenceTerminated", data)

    fun participantJoined(data: Map<String, Any?>?) = send("participantJoined", data)

    fun participantLeft(data: Map<String, Any?>?) = send("participantLeft", data)

    fun audioMutedChanged(data: Map<String, Any?>?) = send("audioMutedChanged", data)

    fun videoMutedChanged(data: Map<String, Any?>?) = send("videoMutedChanged", data)

    fun endpointTextMessageReceived(data: Map<String, Any?>?) = send("endpointTextMessageReceived", data)

    fun screenShareToggled(data: Map<String, Any?>?) = send("screenShareToggled", data)

    fun chatMessageReceived(data: Map<String, Any?>?) = send("chatMessageReceived", data)

    fun chatToggled(data: Map<String, Any?>?) = send("chatToggled", data)

    fun participantsInfoRetrieved(data: Map<String, Any?>?) = send("participantsInfoRetrieved", data)

    /**
     * The event carries no data, so the map sent is mapOf("event" to "readyToClose", "data" to
     * null).
     */
    fun readyToClose() = send("readyToClose", null)

    fun customOverflowMenuButtonPressed(data: Map<String, Any?>?) = send("customOverflowMenuButtonPressed", data)

    private fun send(event: String, data: Map<String, Any?>?) {
        eventSink?.success(mapOf("event" to event, "data" to data))
    }

    companion object {
        /**
         * The constructor is private, so this is the only instance, and every caller writes to the
         * one sink that onListen set.
         */
        val instance = JitsiMeetEventStreamHandler()
    }
}
