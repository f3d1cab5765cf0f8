package com.welsavik.bizphone.sdk.other;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class gives functions for checking phone number validity.
 *
 */
public class PhoneNumber implements Parcelable, Comparable<PhoneNumber> {

    private String mRawNumber;

    /**
     * Create new object of PhoneNumber from a phone number.
     *
     * @param number the phone number to be converted to phone number object of this class.
     */
    public PhoneNumber(String number) {
        // Null is stored as "", so the other methods never see a null number.
        mRawNumber = number == null ? "" : number;
    }

    /**
     * Get raw number without translation and modification.
     *
     * @return the phone number without modification.
     */
    public String getRawNumber() {
        return mRawNumber;
    }

    /**
     * Returns the raw number unchanged. toString and compareTo rely on it.
     */
    public String getFixedNumber(){
        return mRawNumber;
    }

    /**
     * Check whether a phone number is valid or not.
     *
     * @return true if the number is valid. Otherwise, false is returned.
     */
    public boolean isValidNumber() {
        try {
            // Valid means that, once every *, # and + is removed, the rest parses as a long. For
            // example, "+65*123#" leaves 65123 and passes, "" fails, and more than 19 digits
            // overflows and fails.
            Long.parseLong(mRawNumber.replace("*", "").replace("#", "")
                    .replace("+", ""));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String toString(){
        return getFixedNumber();
    }

    public boolean equals(Object another) {
        if (!(another instanceof PhoneNumber))
            return false;
        return compareTo((PhoneNumber) another) == 0;
    }

    @Override
    public int hashCode() {
        return mRawNumber.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRawNumber);
    }

    public void readFromParcel(Parcel in) {
        mRawNumber = in.readString();
    }

    public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    public PhoneNumber(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int compareTo(PhoneNumber another) {
        if (mRawNumber.equals(another.mRawNumber)) return 0;
        // Lexicographic string order, so "10" sorts before "9".
        return getFixedNumber().compareTo(another.getFixedNumber());
    }

}
