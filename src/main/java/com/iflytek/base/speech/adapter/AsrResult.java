/*
 * Holds one recognition result as an integer engine value and a result string, and implements
 * Parcelable so a result can be passed through a Parcel.
 */
package com.iflytek.base.speech.adapter;

import android.os.Parcel;
import android.os.Parcelable;

public class AsrResult implements Parcelable {
    public int mEngine;
    public String mResult;

    @Override
    public int describeContents() {
        return 0;
    }

    public AsrResult(int engine, String result) {
        mEngine = engine;
        mResult = result;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, int first and then string;
     * changing one order without the other would mix up both fields.
     */
    public AsrResult(Parcel source) {
        mEngine = source.readInt();
        mResult = source.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mEngine);
        dest.writeString(mResult);
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of null
     * slots of the given size.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {

        public AsrResult createFromParcel(Parcel source) {
            return new AsrResult(source);
        }

        public AsrResult[] newArray(int size) {
            return new AsrResult[size];
        }
    };

    public String toString() {
        return "Engine=" + mEngine + " Result=" + mResult;
    }
    public void setEngine(int engine) {
        mEngine = engine;
    }
    public int getEngine() {
        return mEngine;
    }
    public String getResult() {
        return mResult;
    }
    public void setResult(String result) {
        mResult = result;
    }
}
