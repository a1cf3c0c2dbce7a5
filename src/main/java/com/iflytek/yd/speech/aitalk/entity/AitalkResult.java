/*
 * Carries one recognition result across Parcel boundaries: sentence id, confidence, a declared
 * slot count, a list of AitalkSlot entries, and optional text. A result is built with the
 * three-int constructor and filled through addSlot and setText. CREATOR rebuilds it on the other
 * side by reading fields in the exact order that writeToParcel writes them.
 */
package com.iflytek.yd.speech.aitalk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
* @ClassName: AitalkResult
*/
public class AitalkResult implements Parcelable{
	
	public String text = null;
	public final int sentenceId;
	public final int confidence;
	public final int slotCount;
	/**
	 * Raw list of AitalkSlot objects. It grows only through addSlot, and slotCount is stored as
	 * given, not derived from its size.
	 */
	public final List slotList;

	public AitalkResult(Parcel in) {
		text = in.readString();
		sentenceId = in.readInt();
		confidence = in.readInt();
		slotCount = in.readInt();
		slotList = new ArrayList();
		// Passing AitalkSlot's class loader lets readList rebuild the slot objects that writeList
		// wrote.
		in.readList(slotList, AitalkSlot.class.getClassLoader());
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor: text, sentence id, confidence, slot count,
		// then slot list.
		dest.writeString(text);
		dest.writeInt(sentenceId);
		dest.writeInt(confidence);
		dest.writeInt(slotCount);
		dest.writeList(slotList);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AitalkResult>(){
		@Override
		public AitalkResult[] newArray(int size){
			return new AitalkResult[size];
		}
		@Override
		public AitalkResult createFromParcel(Parcel in){
			return new AitalkResult(in);
		}		
	};
		
	public AitalkResult(int sentenceId, int confidence, int slotCount) {
		this.sentenceId = sentenceId;
		this.confidence = confidence;
		this.slotCount = slotCount;
		this.slotList = new ArrayList();
		this.text = null;
	}
	
	public void addSlot(String name, int count, int[] ints, String[] strings, int index){ 
		slotList.add(new AitalkSlot(name, count, ints, strings, index));
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		// Only ids and counts are printed, with no text or slot contents. For example:
		// [mSentenceId=3, mConfidence=60, mSlot=2, mSlotList=2].
		builder.append("[")
			.append("mSentenceId=").append(this.sentenceId)
			.append(", mConfidence=").append(this.confidence)
			.append(", mSlot=").append(this.slotCount)
			.append(", mSlotList=").append(this.slotList.size())
			.append("]");
		return builder.toString();
	}

	public void setText(String strResult) {
		this.text = strResult;
	}
}
