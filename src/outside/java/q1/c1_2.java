/*
 * Parcelable record whose toString labels b, c, e and d as position, gap direction, unwanted-gap
 * flag and per-span gaps.
 */
package q1;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class c1_2 implements Parcelable {
    public static final Parcelable.Creator<c1_2> CREATOR = new com.google.android.material.datepicker.a_2(16);
    public int b;
    public int c;
    public int[] d;
    public boolean e;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "FullSpanItem{mPosition=" + this.b + ", mGapDir=" + this.c + ", mHasUnwantedGapAfter=" + this.e + ", mGapPerSpan=" + Arrays.toString(this.d) + '}';
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.b);
        parcel.writeInt(this.c);
        // The boolean is written as the int 1 or 0, in the order b, c, e and then d, and a reader
        // must follow that order.
        parcel.writeInt(this.e ? 1 : 0);
        int[] gaps = this.d;
        // Null and empty gap arrays are both written as a single 0 length, so a reader cannot tell
        // them apart, and otherwise the length comes before the array.
        if (gaps != null && gaps.length > 0) {
            parcel.writeInt(gaps.length);
            parcel.writeIntArray(this.d);
        } else {
            parcel.writeInt(0);
        }
    }
}
