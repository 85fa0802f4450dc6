/*
 * One point of a stored track: a latitude/longitude pair tied to a parent session row through
 * parentId. It is built from coordinates or from a query cursor, turned into ContentValues for
 * insertion, and passed between components as a Parcelable.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationDetail implements Parcelable {
    /**
     * Row id. It is set only from a cursor or parcel, is never put into ContentValues, and stays 0
     * for points built from coordinates.
     */
    private long id;
    private long parentId;
    private double latitude;
    private double longitude;

    public static final Creator<LocationDetail> CREATOR = new Creator<LocationDetail>() {
        @Override
        public LocationDetail createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public LocationDetail[] newArray(int size) {
            return newDetailArray(size);
        }

        public LocationDetail readFromParcel(Parcel parcel) {
            return new LocationDetail(parcel);
        }

        public LocationDetail[] newDetailArray(int size) {
            return new LocationDetail[size];
        }
    };

    /**
     * Columns are looked up by name, so the cursor must already sit on a row that carries the loc_
     * columns, as the joined session cursor in loadSession does.
     */
    public LocationDetail(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("loc_id"));
        parentId = cursor.getLong(cursor.getColumnIndex("loc_parent_id"));
        latitude = cursor.getDouble(cursor.getColumnIndex("loc_lat"));
        longitude = cursor.getDouble(cursor.getColumnIndex("loc_lon"));
    }

    /**
     * parentId stays 0 until setParentId runs, which saveSession does once the session row id is
     * known.
     */
    public LocationDetail(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("loc_lat", latitude);
        contentValues.put("loc_lon", longitude);
        contentValues.put("loc_parent_id", parentId);
        // The time stamp is taken when the values are built, not when the fix was recorded, so two
        // calls give different loc_system_time values.
        contentValues.put("loc_system_time", System.currentTimeMillis());
        return contentValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor exactly; reading in another order
        // would mix ids and coordinates.
        parcel.writeLong(id);
        parcel.writeLong(parentId);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    protected LocationDetail(Parcel in) {
        this.id = in.readLong();
        this.parentId = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }
}
