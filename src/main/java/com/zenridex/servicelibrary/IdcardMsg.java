/*
 * Carries the fields read from a second-generation ID card across binder calls as a Parcelable.
 * writeToParcel writes the eight strings and then the photo bytes. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so a field added to one must go in at the
 * same place in the other.
 */
package com.zenridex.servicelibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 二代身份证信息: what the reader reads off a second-generation resident ID card.
 */
public class IdcardMsg implements Parcelable {
    public String name;
    public String sex;
    public String nation;
    public String birthday;
    public String address;
    public String idNum;
    public String signOffice;
    public String validDate;
    /**
     * The photo as the reader hands it over, before decodeIDImage.
     */
    public byte[] photo;

    public IdcardMsg() {
    }

    /**
     * Null strings and a null photo come back as null, because Parcel records null for writeString
     * and writeByteArray.
     */
    protected IdcardMsg(Parcel in) {
        name = in.readString();
        sex = in.readString();
        nation = in.readString();
        birthday = in.readString();
        address = in.readString();
        idNum = in.readString();
        signOffice = in.readString();
        validDate = in.readString();
        photo = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(name);
        dest.writeString(sex);
        dest.writeString(nation);
        dest.writeString(birthday);
        dest.writeString(address);
        dest.writeString(idNum);
        dest.writeString(signOffice);
        dest.writeString(validDate);
        dest.writeByteArray(photo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IdcardMsg> CREATOR = new Creator<IdcardMsg>() {
        @Override
        public IdcardMsg createFromParcel(Parcel in) {
            return new IdcardMsg(in);
        }

        @Override
        public IdcardMsg[] newArray(int size) {
            return new IdcardMsg[size];
        }
    };
}
