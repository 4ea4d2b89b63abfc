/*
 * Base type for parcelable REST models that link to a parent object. The parcel holds the parent's
 * class string in Class.toString() form, followed by the parent itself. On reading, that string is
 * turned back into a Class so its class loader can rebuild the parent. getParentClassString
 * prefers a string that was set explicitly and otherwise derives one from the current parent.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.ParcelableUtils;

public class HTRestfulObject implements Parcelable {
    private HTRestfulObject parent;
    private String parentClassString;

    public HTRestfulObject() {
    }

    /**
     * Shares the same parent reference but not the stored class string, so the copy derives its
     * class string from that parent.
     */
    public HTRestfulObject(HTRestfulObject anotherObj) {
        this.parent = anotherObj.parent;
    }

    /**
     * The reads mirror writeToParcel: the class string first, then the parent.
     */
    public HTRestfulObject(Parcel in) {
        this.setParentClassString(ParcelableUtils.readString(in));
        String parentClassString = this.getParentClassString();
        Class clazz = null;
        // The length check guards substring(6). For example, "class a.b.Coll" becomes "a.b.Coll",
        // which is then loaded by name.
        if (parentClassString != null && parentClassString.length() >= 6) {
            try {
                // Strip the "class " prefix from Class.toString()
                String classField = this.getParentClassString().substring(6);
                clazz = Class.forName(classField);

            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }

            this.setParent((HTRestfulObject) in.readParcelable(clazz.getClassLoader()));
        } else {
            // The parent slot is still read, so the parcel position stays aligned with what
            // writeToParcel wrote.
            in.readParcelable(null);
            this.setParent(null);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelableUtils.write(parcel, this.getParentClassString());
        // Writes the parent slot even when the parent is null, which keeps the layout the same in
        // both cases.
        parcel.writeParcelable(this.getParent(), i);
    }

    public String getResourcePath() {
        assert false;
        return null;
    }

    public HTRestfulObject getParent() {
        return this.parent;
    }

    public void setParent(HTRestfulObject parent) {
        this.parent = parent;
    }

    public Class getParentClassForParcelization() {
        return HTMutableModelCollection.class;
    }

    /**
     * After unparceling, the stored string is whatever was read, so it takes precedence over the
     * class of any later parent.
     */
    public String getParentClassString() {
        if (this.parentClassString != null) {
            return this.parentClassString;
        }
        if (this.getParent() != null) {
            return this.getParent().getClass().toString();
        }
        return null;
    }

    public void setParentClassString(String parentClassString) {
        this.parentClassString = parentClassString;
    }


    /* Parcelable Creator */

    public static final Creator<HTRestfulObject> CREATOR = new Creator<HTRestfulObject>() {
        @Override
        public HTRestfulObject createFromParcel(Parcel source) {
            return new HTRestfulObject(source);
        }

        @Override
        public HTRestfulObject[] newArray(int size) {
            return new HTRestfulObject[size];
        }
    };
}
