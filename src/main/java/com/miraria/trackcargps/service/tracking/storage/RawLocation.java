/*
 * Holds one raw location fix with its time, accuracy and the tracking session it belongs to. It
 * can be built from an Android Location, from explicit values, from setters, or from a cursor over
 * raw_loc_ columns, and it is written back as ContentValues or through a Parcel. LocationSession
 * also uses this type for its start and end fixes.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class RawLocation implements Parcelable {
    /**
     * Set only from a cursor or parcel. toContentValues leaves it out, so it is never part of the
     * inserted values.
     */
    private long id;
    private double latitude;
    private double longitude;
    private long time;
    private float accuracy;
    private String sessionId;


    public static final Creator<RawLocation> CREATOR = new Creator<RawLocation>() {
        @Override
        public RawLocation createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public RawLocation[] newArray(int size) {
            return newRawArray(size);
        }

        public RawLocation readFromParcel(Parcel parcel) {
            return new RawLocation(parcel);
        }

        public RawLocation[] newRawArray(int size) {
            return new RawLocation[size];
        }
    };

    /**
     * Leaves every field at its default (zeros and a null session id) for callers that fill it
     * through setters, as loadSession does.
     */
    public RawLocation() {
    }

    /**
     * Copies the Location's values at call time, so later changes to that Location are not seen
     * here.
     */
    public RawLocation(String sessionId, Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getTime(), location.getAccuracy(), sessionId);
    }

    public RawLocation(double latitude, double longitude, long time, float accuracy, String sessionId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.accuracy = accuracy;
        this.sessionId = sessionId;
    }

    /**
     * The cursor must sit on a row with the raw_loc_ columns; each value is read by column name.
     */
    public RawLocation(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("raw_loc_id"));
        this.latitude = cursor.getDouble(cursor.getColumnIndex("raw_loc_lat"));
        this.longitude = cursor.getDouble(cursor.getColumnIndex("raw_loc_lon"));
        this.time = cursor.getLong(cursor.getColumnIndex("raw_loc_time"));
        this.accuracy = cursor.getFloat(cursor.getColumnIndex("raw_loc_accuracy"));
        this.sessionId = cursor.getString(cursor.getColumnIndex("raw_loc_session_id"));
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("raw_loc_lat", latitude);
        contentValues.put("raw_loc_lon", longitude);
        contentValues.put("raw_loc_time", time);
        contentValues.put("raw_loc_accuracy", accuracy);
        contentValues.put("raw_loc_session_id", sessionId);
        return contentValues;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor: id, latitude, longitude, time,
        // accuracy, then sessionId.
        parcel.writeLong(id);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeLong(time);
        parcel.writeFloat(accuracy);
        parcel.writeString(sessionId);
    }

    protected RawLocation(Parcel in) {
        this.id = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.time = in.readLong();
        this.accuracy = in.readFloat();
        this.sessionId = in.readString();
    }
}
