/*
 * Carries an array of deleted ids across a Parcel. setDeletedIds records the array and its length,
 * writeToParcel writes both, and CREATOR rebuilds the object by reading them back in the same
 * order.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.os.Parcel;
import android.os.Parcelable;

public class UndoParcelable implements Parcelable {
	private String[] mDeletedIds;
	private int mDeletedIdsLength;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The length goes first so that the private constructor can size the array that
		// readStringArray then fills in place.
		out.writeInt(mDeletedIdsLength);
		out.writeStringArray(mDeletedIds);
	}

	public String[] getDeletedIds() {
		return mDeletedIds;
	}

	public static final Parcelable.Creator<UndoParcelable> CREATOR = new Parcelable.Creator<UndoParcelable>() {
		public UndoParcelable createFromParcel(Parcel in) {
			return new UndoParcelable(in);
		}

		public UndoParcelable[] newArray(int size) {
			return new UndoParcelable[size];
		}
	};

	private UndoParcelable(Parcel in) {
		mDeletedIdsLength = in.readInt();
		mDeletedIds = new String[mDeletedIdsLength];
		in.readStringArray(mDeletedIds);
	}

	public UndoParcelable() {
	}

	public void setDeletedIds(String[] deletedIds) {
		this.mDeletedIds = deletedIds;
		// A null array throws here when its length is read.
		mDeletedIdsLength = deletedIds.length;
	}
}
