// Stand-in for the meeting SDK's conference options: a Parcelable that the activity only hands on.
package org.jitsi.meet.sdk

import android.os.Parcel
import android.os.Parcelable

class JitsiMeetConferenceOptions : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes nothing, unlike the SDK's options, which write their fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = Unit
}
