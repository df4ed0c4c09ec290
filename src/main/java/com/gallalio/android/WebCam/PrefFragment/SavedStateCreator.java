/*
 * Rebuilds QrInputPreference.SavedState objects from a Parcel and creates typed arrays of them for
 * the Parcelable system.
 */
package com.gallalio.android.WebCam.PrefFragment;

public final class SavedStateCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel source) {
        return new QrInputPreference.SavedState(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new QrInputPreference.SavedState[size];
    }
}
