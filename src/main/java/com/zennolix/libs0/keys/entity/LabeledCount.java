/*
 * Parcelable value made of a code, a count and a label. CREATOR rebuilds an instance through the
 * private Parcel constructor, which reads the fields in the same order that writeToParcel writes
 * them.
 */
package com.zennolix.libs0.keys.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** Simple pojo. */
public class LabeledCount implements Parcelable {
	
	public static final Parcelable.Creator<LabeledCount> CREATOR = new Parcelable.Creator<LabeledCount>() {
		@Override
		public LabeledCount createFromParcel(Parcel source) {
			return new LabeledCount(source);
		}
	
		@Override
		public LabeledCount[] newArray(int size) {
			return new LabeledCount[size];
		}
	};

	private int code;
	private int count;
	private String label;

	public int getCount() {
		return count;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order code, count, label must match the Parcel constructor; swapping it would
		// silently exchange the two ints.
		dest.writeInt(code);
		dest.writeInt(count);
		dest.writeString(label);
	}
	
	public LabeledCount(int code, int count, String label) {
		this.code = code;
		this.count = count;
		this.label = label;
	}
	
	private LabeledCount(Parcel in) {
		code = in.readInt();
		count = in.readInt();
		label = in.readString();
	}
	
}
