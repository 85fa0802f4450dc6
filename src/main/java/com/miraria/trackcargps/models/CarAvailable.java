/*
 * A car-availability record that Gson fills from JSON keys and that can be parcelled between
 * Android components. Every field is a String, and getters and setters give plain access.
 * Parcelling uses a fixed field sequence shared by writeToParcel and the Parcel constructor, which
 * differs from the declaration order.
 */
package com.miraria.trackcargps.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CarAvailable implements Parcelable{

    /**
     * The key "ec_is_system" is kept as a String, not a boolean, so callers compare text values.
     */
    @SerializedName("ec_is_system")
    private String ecIsSystem;
    @SerializedName("ec_name")
    private String ecName;
    @SerializedName("equip_cn")
    private String equipCN;
    @SerializedName("ec_idx")
    private String ecIdx;
    @SerializedName("ec_pidx")
    private String ecPidx;
    @SerializedName("eh_return")
    private String ehReturn;
    /**
     * "cn" and "equip_cn" are separate keys, held in cn and equipCN.
     */
    @SerializedName("cn")
    private String cn;
    @SerializedName("et_idx")
    private String etIdx;

    public String getEcIsSystem() {
        return ecIsSystem;
    }

    public void setEcIsSystem(String ecIsSystem) {
        this.ecIsSystem = ecIsSystem;
    }

    public String getEcName() {
        return ecName;
    }

    public void setEcName(String ecName) {
        this.ecName = ecName;
    }

    public String getEquipCN() {
        return equipCN;
    }

    public void setEquipCN(String equipCN) {
        this.equipCN = equipCN;
    }

    public String getEcIdx() {
        return ecIdx;
    }

    public void setEcIdx(String ecIdx) {
        this.ecIdx = ecIdx;
    }

    public String getEcPidx() {
        return ecPidx;
    }

    public void setEcPidx(String ecPidx) {
        this.ecPidx = ecPidx;
    }

    public String getEhReturn() {
        return ehReturn;
    }

    public void setEhReturn(String ehReturn) {
        this.ehReturn = ehReturn;
    }

    public String getEtIdx() {
        return etIdx;
    }

    public void setEtIdx(String etIdx) {
        this.etIdx = etIdx;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public CarAvailable() {
    }

    /**
     * etIdx is read before cn, even though cn is declared first. This matches writeToParcel, and
     * swapping either side would exchange the two values after unparcelling.
     */
    protected CarAvailable(Parcel in) {
        this.ecIsSystem = in.readString();
        this.ecName = in.readString();
        this.equipCN = in.readString();
        this.ecIdx = in.readString();
        this.ecPidx = in.readString();
        this.ehReturn = in.readString();
        this.etIdx = in.readString();
        this.cn = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances from a Parcel and to size arrays
     * of them.
     */
    public static final Creator<CarAvailable> CREATOR = new Creator<CarAvailable>() {
        @Override
        public CarAvailable createFromParcel(Parcel in) {
            return new CarAvailable(in);
        }

        @Override
        public CarAvailable[] newArray(int size) {
            return new CarAvailable[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ecIsSystem);
        dest.writeString(this.ecName);
        dest.writeString(this.equipCN);
        dest.writeString(this.ecIdx);
        dest.writeString(this.ecPidx);
        dest.writeString(this.ehReturn);
        dest.writeString(this.etIdx);
        dest.writeString(this.cn);
    }
}
