/*
 * Groups one tracking session: its id string, raw start and end fixes, and the ordered list of
 * LocationDetail points. It also carries trip figures (input and match durations, distance, input
 * length) that are only set and read through accessors. toContentValues yields the session row,
 * while the storage layer inserts the details separately. The whole object, details included, can
 * travel through a Parcel.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LocationSession implements Parcelable {
    private long id;
    private String sessionId;
    private RawLocation start;
    private RawLocation end;
    private int status;
    /**
     * Starts as an empty ArrayList in the constructors. setDetails may replace it with null, which
     * getLastLocation tolerates.
     */
    private List<LocationDetail> details;
    private long inputMillis;
    private long matchMillis;
    private double distance;

    private double inputLength;

    public static final Creator<LocationSession> CREATOR = new Creator<LocationSession>() {
        @Override
        public LocationSession createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public LocationSession[] newArray(int size) {
            return newSessionArray(size);
        }

        public LocationSession readFromParcel(Parcel parcel) {
            return new LocationSession(parcel);
        }

        public LocationSession[] newSessionArray(int size) {
            return new LocationSession[size];
        }
    };

    /**
     * Used by loadSession, which sets start, end and details afterwards.
     */
    public LocationSession(String sessionId) {
        this(sessionId, null, null);
    }

    public LocationSession(String sessionId, RawLocation start, RawLocation end) {
        this.sessionId = sessionId;
        this.start = start;
        this.end = end;
        details = new ArrayList<>();
    }

    /**
     * start and end must both be set, because both are read unconditionally. Every inserted
     * session row gets tl_status 0. id, details and the trip figures are not part of the row.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tl_session_id", sessionId);
        contentValues.put("tl_raw_s_loc_lat", start.getLatitude());
        contentValues.put("tl_raw_s_loc_lon", start.getLongitude());
        contentValues.put("tl_raw_s_accuracy", start.getAccuracy());
        contentValues.put("tl_raw_s_loc_time", start.getTime());

        contentValues.put("tl_raw_e_loc_lat", end.getLatitude());
        contentValues.put("tl_raw_e_loc_lon", end.getLongitude());
        contentValues.put("tl_raw_e_accuracy", end.getAccuracy());
        contentValues.put("tl_raw_e_loc_time", end.getTime());
        contentValues.put("tl_status", 0);
        return contentValues;
    }

    public void setStart(RawLocation start) {
        this.start = start;
    }

    public void setEnd(RawLocation end) {
        this.end = end;
    }

    public List<LocationDetail> getDetails() {
        return details;
    }

    public void setDetails(List<LocationDetail> details) {
        this.details = details;
    }

    /**
     * Builds the final point from the last detail's coordinates but takes time, accuracy and
     * session id from end, so end must be non-null whenever details is non-empty. For example,
     * details ending at (1.5, 2.5) with end time 1000 give a RawLocation at (1.5, 2.5) with time
     * 1000. A null or empty list gives null.
     */
    public RawLocation getLastLocation() {
        if (details == null) {
            return null;
        }
        if (details.size() > 0) {
            LocationDetail lastDetail = details.get(details.size() - 1);
            RawLocation lastLocation = new RawLocation(lastDetail.getLatitude(), lastDetail.getLongitude(), end.getTime(), end.getAccuracy(), end.getSessionId());
            return lastLocation;
        }
        return null;
    }

    public void setInputMillis(long inputMillis) {
        this.inputMillis = inputMillis;
    }

    public void setMatchMillis(long matchMillis) {
        this.matchMillis = matchMillis;
    }

    public long getInputMillis() {
        return inputMillis;
    }

    public long getMatchMillis() {
        return matchMillis;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getInputLength() {
        return inputLength;
    }

    public void setInputLength(double inputLength) {
        this.inputLength = inputLength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is id, sessionId, start, end, status, details, two longs, then two
        // doubles; the Parcel constructor reads in the same order.
        parcel.writeLong(id);
        parcel.writeString(sessionId);
        // writeParcelable records a null marker for a null value, so start and end may be null
        // here and come back as null.
        parcel.writeParcelable(start, i);
        parcel.writeParcelable(end, i);
        parcel.writeInt(status);
        // For a null list, writeTypedList writes a length of -1 and createTypedArrayList then
        // returns null.
        parcel.writeTypedList(details);
        parcel.writeLong(inputMillis);
        parcel.writeLong(matchMillis);
        parcel.writeDouble(distance);
        parcel.writeDouble(inputLength);
    }

    protected LocationSession(Parcel in) {
        this.id = in.readLong();
        this.sessionId = in.readString();
        // The RawLocation class loader lets readParcelable find the CREATOR for these fields.
        this.start = in.readParcelable(RawLocation.class.getClassLoader());
        this.end = in.readParcelable(RawLocation.class.getClassLoader());
        this.status = in.readInt();
        this.details = in.createTypedArrayList(LocationDetail.CREATOR);
        this.inputMillis = in.readLong();
        this.matchMillis = in.readLong();
        this.distance = in.readDouble();
        this.inputLength = in.readDouble();
    }
}
