/*
 * Makes a model collection editable. Added items get this collection as their parent, are appended
 * to cacheArray, and trigger a change notification. A removed item with an ID has a DELETE
 * transaction queued on NetworkConnector. A removed item without an ID instead has its pending
 * transactions dropped. In both cases the item is then taken out of cacheArray and a notification
 * is sent. The parcel form is the superclass state followed by one int for the canMoveItems flag.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.transport.HTAPITransaction;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;

import java.util.ArrayList;

public class HTMutableModelCollection extends HTModelCollection {
    private boolean canMoveItems;

    public HTMutableModelCollection(String keyPath, Class collectionClass) {
        super(keyPath, collectionClass);
    }

    /* Parcelable */

    protected HTMutableModelCollection(Parcel in) {
        super(in);
        // This must come after super(in) so the reads match the order in writeToParcel. Any
        // nonzero int reads as true.
        this.setCanMoveItems(in.readInt() != 0);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after the superclass fields, as 1 for true and 0 for false.
        dest.writeInt(this.canMoveItems() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /* Add and Remove methods */

    public void addItem(HTModel object) {
        // The item is linked to this collection before it is appended, and then a single
        // notification is sent.
        object.setParent(this);
        cacheArray.add(object);
        sendCollectionChangedNotification();
    }

    /**
     * Sends one notification after the whole batch instead of one per item. An empty list still
     * sends it.
     */
    public void addItemsFromArray(ArrayList<HTModel> objects){
        for (HTModel object : objects) {
            object.setParent(this);
            cacheArray.add(object);
        }
        sendCollectionChangedNotification();
    }

    /**
     * An index out of range, including -1, is ignored without error. An item with an ID is known
     * to the server, so a delete is queued. An item without an ID has only queued work to cancel.
     */
    public void removeItemAtIndex(int index) {
        if (index >= 0 && this.getAll().size() > index) {
            HTModel obj = this.getAll().get(index);
            if (obj.getID() != null) {
                HTAPITransaction transaction = HTAPITransaction.transactionTypeForPerformingOnModel(HTAPITransaction.API_TRANSACTION_DELETE, obj);
                NetworkConnector.getConnector().queueAPITransaction(transaction);
            } else {
                NetworkConnector.getConnector().removeQueuedTransactionsForModel(obj);
            }
            // Removed by object, not by index, after the item was found through getAll().
            cacheArray.remove(obj);
            sendCollectionChangedNotification();
        }
    }

    /**
     * If the lookup gives an object that is not in the list, indexOf returns -1, and
     * removeItemAtIndex ignores that.
     */
    public void removeItemWithID(String ID) {
        removeItemAtIndex(this.getAll().indexOf(this.getObjectWithID(ID)));
    }

    /* Getters and Setters */

    public boolean canMoveItems() {
        return this.canMoveItems;
    }

    public void setCanMoveItems(boolean canMoveItems) {
        this.canMoveItems = canMoveItems;
    }


    /* Parcelable Creator */

    public static final Parcelable.Creator<HTMutableModelCollection> CREATOR = new Parcelable.Creator<HTMutableModelCollection>() {
        @Override
        public HTMutableModelCollection createFromParcel(Parcel in) {
            return new HTMutableModelCollection(in);
        }

        @Override
        public HTMutableModelCollection[] newArray(int size) {
            return new HTMutableModelCollection[size];
        }
    };
}
