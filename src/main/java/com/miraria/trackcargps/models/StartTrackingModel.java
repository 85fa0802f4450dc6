/*
 * Carries the tracking_start reply. Through ApiRequest.reply, the success flag picks the callback
 * and msg becomes the failure message. rows holds four string identifiers that the server returns.
 */
package com.miraria.trackcargps.models;

/**
 * Start tracking reply. Fields are named after the JSON keys for Gson.
 */
public class StartTrackingModel {
    private boolean success;
    private RowsBean rows;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public RowsBean getRows() {
        return rows;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * This is the nested object under the rows key. It stays null when the reply lacks that key,
     * so callers should check it before reading.
     */
    public static class RowsBean {
        private String eh_id;
        private String cn_id_ec;
        private String id_equip;
        private String es_idx;

        public String getEh_id() {
            return eh_id;
        }

        public String getCn_id_ec() {
            return cn_id_ec;
        }

        public String getId_equip() {
            return id_equip;
        }

        public String getEs_idx() {
            return es_idx;
        }
    }
}
