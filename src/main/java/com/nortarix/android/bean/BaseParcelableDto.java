/*
 * Abstract Parcelable base that reports no special contents and writes nothing to the parcel, so a
 * subclass holding data needs its own writeToParcel.
 */
package com.nortarix.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseParcelableDto implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

}
