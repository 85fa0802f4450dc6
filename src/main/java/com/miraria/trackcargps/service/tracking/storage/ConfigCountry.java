/*
 * Holds one country configuration entry whose six string fields carry Gson serialized names, and
 * moves it between layers in two forms. toContentValues builds the column map used when a row is
 * stored, and the Parcel constructor with writeToParcel carries it between Android components.
 * ConfigCountryRepository rebuilds instances from cursor rows with the no-argument constructor and
 * the setters, which is where id gets its value.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ConfigCountry implements Parcelable {

    @SerializedName("key")
    private String key;

    @SerializedName("country")
    private String country;

    @SerializedName("get_map")
    private String mapUrl;

    @SerializedName("version")
    private String version;

    @SerializedName("hash")
    private String hash;

    @SerializedName("extracted")
    private String extracted;

    /**
     * Row id taken from the cursor; it travels in parcels, but toContentValues leaves it out, so
     * it is never written as a column value.
     */
    private int id;

    /**
     * Set to 1 by ConfigCountryRepository.insertCountries before a bulk insert and stored in
     * config_country_compare.
     */
    private int compare;

    public ConfigCountry() {

    }

    /**
     * Column names here must match those read in ConfigCountryRepository.readCountry, including
     * the spelling config_country_verson; a mismatch makes getColumnIndex miss the column when
     * rows are read back.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("config_country_key", key);
        values.put("config_country_name", country);
        values.put("config_country_map", mapUrl);
        values.put("config_country_verson", version);
        values.put("config_country_hash", hash);
        values.put("config_country_extracted", extracted);
        values.put("config_country_compare", compare);

        return values;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, six strings, compare);
     * changing one side alone shifts every later field into the wrong slot.
     */
    protected ConfigCountry(Parcel in) {
        id = in.readInt();
        key = in.readString();
        country = in.readString();
        mapUrl = in.readString();
        version = in.readString();
        hash = in.readString();
        extracted = in.readString();
        compare = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(key);
        dest.writeString(country);
        dest.writeString(mapUrl);
        dest.writeString(version);
        dest.writeString(hash);
        dest.writeString(extracted);
        dest.writeInt(compare);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ConfigCountry> CREATOR = new Parcelable.Creator<ConfigCountry>() {
        @Override
        public ConfigCountry createFromParcel(Parcel in) {
            return new ConfigCountry(in);
        }

        @Override
        public ConfigCountry[] newArray(int size) {
            return new ConfigCountry[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExtracted() {
        return extracted;
    }

    public void setExtracted(String extracted) {
        this.extracted = extracted;
    }

    public int getCompare() {
        return compare;
    }

    public void setCompare(int compare) {
        this.compare = compare;
    }
}
