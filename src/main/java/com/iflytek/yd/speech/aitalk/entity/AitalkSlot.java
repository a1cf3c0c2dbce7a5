/*
 * Holds one slot of a recognition result: a name, a count, an int array, a string array and an
 * index. It is written to a Parcel and read back by CREATOR in the same field order.
 */
package com.iflytek.yd.speech.aitalk.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
* @ClassName: AitalkSlot
*/
public class AitalkSlot implements Parcelable{

	public final int count;
	public final int[] ints;
	public final String[] strings;
	public final String name;
	public final int index;

	public AitalkSlot(String name, int count, int[] ints, String[] strings, int index) {
		this.count = count;
		// Both arrays are stored by reference, not copied.
		this.ints = ints;
		this.strings = strings;
		this.name = name;
		this.index = index;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(count);
		dest.writeIntArray(ints);
		dest.writeStringArray(strings);
		dest.writeInt(index);
	}
	
	public AitalkSlot(Parcel in) {
		name = in.readString();
		count = in.readInt();
		// Both arrays are sized from count because readIntArray and readStringArray fill an
		// existing array whose length must match what was written. So ints and strings must each
		// hold exactly count entries when the slot is parcelled.
		ints = new int[count];
		strings = new String[count];
		in.readIntArray(ints);
		in.readStringArray(strings);
		index = in.readInt();
	}
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AitalkSlot>(){
		@Override
		public AitalkSlot[] newArray(int size){
			return new AitalkSlot[size];
		}
		@Override
		public AitalkSlot createFromParcel(Parcel in){
			return new AitalkSlot(in);
		}
	};
}
