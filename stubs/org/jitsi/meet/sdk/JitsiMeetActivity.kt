// Stand-in for the meeting SDK's activity, which no registry here serves: the meeting itself is not rebuilt.
package org.jitsi.meet.sdk

import android.app.Activity

/**
 * Empty here, unlike the SDK's activity, which shows the meeting and joins it from its launch
 * intent.
 */
open class JitsiMeetActivity : Activity()
