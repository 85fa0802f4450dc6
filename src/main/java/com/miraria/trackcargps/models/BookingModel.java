/*
 * A booking record that Gson maps from JSON, using the SerializedName keys, and that Android can
 * pass between components as a Parcelable. The integer status drives three predicates that sort a
 * booking into not started, started, or ended. Parcelling writes and reads fields in one fixed
 * sequence, so the write method and the Parcel constructor must change together.
 */
package com.miraria.trackcargps.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BookingModel implements Parcelable {
    /**
     * The JSON key "cn_id_ec" fills userId. The Java names do not follow the keys, so renaming a
     * field is safe, but changing an annotation breaks the mapping.
     */
    @SerializedName("cn_id_ec")
    private String userId;
    @SerializedName("equip_id")
    private String equipId;
    @SerializedName("equip_full_name")
    private String equipName;
    @SerializedName("es_idx")
    private String es_idx;
    /**
     * The session id is read from the "eh_idx" key, not from a key with a session-like name.
     */
    @SerializedName("eh_idx")
    private String sessionId;
    /**
     * isNormal, isAlreadyStart and isAlreadyEnd read this value; Gson leaves it 0 when the key is
     * absent, so such a booking counts as normal.
     */
    @SerializedName("status_int")
    private int statusInt;
    @SerializedName("status_txt")
    private String statusText;
    @SerializedName("current_km")
    private String current_km;
    @SerializedName("time_use")
    private String timeUse;
    @SerializedName("es_used_date")
    private String startDate;
    @SerializedName("es_end_date")
    private String endDate;
    @SerializedName("es_subject")
    private String es_subject;
    /**
     * The field has no SerializedName, so Gson uses the field name itself; the Parcel still
     * carries it as a byte.
     */
    private boolean checked;

    public boolean isNormal() {
        return statusInt == 0;
    }

    //already start
    public boolean isAlreadyStart() {
        return statusInt == 1;
    }

    //already end
    public boolean isAlreadyEnd() {
        // Any status of 2 or more counts as ended, so 2, 3 and 7 all return true. A negative
        // status matches none of the three predicates.
        return statusInt >= 2;
    }


    public BookingModel() {
    }

    /**
     * The date, mileage, time-used and subject fields are left null here, and checked stays false.
     */
    public BookingModel(String userId, String equipId, String equipName, String es_idx, String sessionId, int statusInt, String statusText) {
        this.userId = userId;
        this.equipId = equipId;
        this.equipName = equipName;
        this.es_idx = es_idx;
        this.sessionId = sessionId;
        this.statusInt = statusInt;
        this.statusText = statusText;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEquipId() {
        return equipId;
    }

    public void setEquipId(String equipId) {
        this.equipId = equipId;
    }

    public String getEquipName() {
        return equipName;
    }

    public void setEquipName(String equipName) {
        this.equipName = equipName;
    }

    public String getEs_idx() {
        return es_idx;
    }

    public void setEs_idx(String es_idx) {
        this.es_idx = es_idx;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public int getStatusInt() {
        return statusInt;
    }

    public void setStatusInt(int statusInt) {
        this.statusInt = statusInt;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCurrent_km() {
        return current_km;
    }

    public void setCurrent_km(String current_km) {
        this.current_km = current_km;
    }

    public String getTimeUse() {
        return timeUse;
    }

    public void setTimeUse(String timeUse) {
        this.timeUse = timeUse;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEs_subject() {
        return es_subject;
    }

    public void setEs_subject(String es_subject) {
        this.es_subject = es_subject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // es_subject is written fourth, not in declaration order. The Parcel constructor reads in
        // this exact sequence, and any reordering on one side shifts values into the wrong fields
        // on the other.
        dest.writeString(this.userId);
        dest.writeString(this.equipId);
        dest.writeString(this.equipName);
        dest.writeString(this.es_subject);
        dest.writeString(this.es_idx);
        dest.writeString(this.sessionId);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeString(this.timeUse);
        dest.writeString(this.current_km);
        dest.writeInt(this.statusInt);
        dest.writeString(this.statusText);
        // The boolean travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    protected BookingModel(Parcel in) {
        this.userId = in.readString();
        this.equipId = in.readString();
        this.equipName = in.readString();
        this.es_subject = in.readString();
        this.es_idx = in.readString();
        this.sessionId = in.readString();
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.timeUse = in.readString();
        this.current_km = in.readString();
        this.statusInt = in.readInt();
        this.statusText = in.readString();
        this.checked = in.readByte() != 0;
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the protected Parcel
     * constructor and allocates typed arrays.
     */
    public static final Parcelable.Creator<BookingModel> CREATOR = new Parcelable.Creator<BookingModel>() {
        @Override
        public BookingModel createFromParcel(Parcel source) {
            return new BookingModel(source);
        }

        @Override
        public BookingModel[] newArray(int size) {
            return new BookingModel[size];
        }
    };
}
