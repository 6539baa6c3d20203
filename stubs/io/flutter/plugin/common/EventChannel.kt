// Stand-in for Flutter's EventChannel, which no registry here serves: only the two interfaces the plugin uses.
package io.flutter.plugin.common

class EventChannel {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this stub has only success.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
