/*
 * Holds a display name and a tag string, and can be passed between components either as an Android
 * Parcel or through Java serialization.
 */
package com.zaldaro.api.lib.base.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ListDialogItem implements Parcelable, Serializable {
    public String name;
    public String tag;

    public ListDialogItem() {}
    
    public ListDialogItem(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    /**
     * Reads name first and then tag, the same order writeToParcel writes them. If either side's
     * order changed, the two fields would come back swapped.
     */
    private ListDialogItem(Parcel in) {
        this.name = in.readString();
        this.tag = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.tag);
    }

    /**
     * Android finds this CREATOR field when it rebuilds items from a Parcel. Both reading a single
     * item and allocating an array are delegated to the helper methods below, and reading calls
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<ListDialogItem> CREATOR = new Parcelable.Creator<ListDialogItem>() {

        @Override
        public ListDialogItem createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ListDialogItem[] newArray(int size) {
            return newArrayOfSize(size);
        }
        
        public ListDialogItem readFromParcel(Parcel in) {
            return new ListDialogItem(in);
        }

        public ListDialogItem[] newArrayOfSize(int size) {
            return new ListDialogItem[size];
        }

    };    
}
