/*
 * Holds one sticker's file name, its emoji list and its size, and can be sent through a Parcel;
 * StickerPack sums the sizes.
 */
package com.didi.createstickers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Sticker implements Parcelable {
    public String fileName;
    public List<String> emojis;
    public long size;

    public Sticker(String fileName, List<String> emojis) {
        this.fileName = fileName;
        this.emojis = emojis;
    }

    /**
     * size starts at 0 from the public constructor and changes only here; a pack totals sizes when
     * its list is set, so set sizes before handing the list to the pack.
     */
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileName);
        dest.writeStringList(this.emojis);
        dest.writeLong(this.size);
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected Sticker(Parcel in) {
        this.fileName = in.readString();
        this.emojis = in.createStringArrayList();
        this.size = in.readLong();
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
