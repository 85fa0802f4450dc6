/*
 * A response envelope with a success flag, a message and one RowsBean row of end-of-tracking
 * details. It has no serialization annotations and is not Parcelable, so any mapping into it
 * relies on field names matching the source keys exactly. Only status and eh_id are numbers; every
 * mileage, date and identifier is a String.
 */
package com.miraria.trackcargps.models;

public class EndTrackingModel {


    /**
     * The flag is false on a fresh instance until it is set.
     */
    private boolean success;
    /**
     * Holds a single RowsBean object, not a collection, despite the plural name. It is null until
     * it is set.
     */
    private RowsBean rows;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public RowsBean getRows() {
        return rows;
    }

    public void setRows(RowsBean rows) {
        this.rows = rows;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * A flat record of one tracking session's closing details. The field names keep their
     * underscore spelling, so renaming any of them changes the keys that name-based mapping
     * expects.
     */
    public static class RowsBean {

        /**
         * An int, unlike type_status, which holds its value as a String.
         */
        private int status;
        private String id_equip;
        private String es_idx;
        /**
         * The mileage values are Strings, so a distance such as end minus start needs both parsed
         * first, and either may be null.
         */
        private String end_mile;
        /**
         * eh_id is an int here, while the identifiers around it are Strings.
         */
        private int eh_id;
        private String type_status;
        private String ec_is_system;
        /**
         * The date and time of input are stored as two separate Strings, and nothing here combines
         * or validates them.
         */
        private String input_date;
        private String input_time;
        private String user_cn;
        private String user_no;
        private String start_mile;
        private String user_name;
        private String user_title;
        /**
         * Uses the same name as the key BookingModel maps to its userId.
         */
        private String cn_id_ec;
        private String ec_cn;

        public String getCn_id_ec() {
            return cn_id_ec;
        }

        public void setCn_id_ec(String cn_id_ec) {
            this.cn_id_ec = cn_id_ec;
        }

        public String getId_equip() {
            return id_equip;
        }

        public void setId_equip(String id_equip) {
            this.id_equip = id_equip;
        }

        public String getEs_idx() {
            return es_idx;
        }

        public void setEs_idx(String es_idx) {
            this.es_idx = es_idx;
        }

        public String getEnd_mile() {
            return end_mile;
        }

        public void setEnd_mile(String end_mile) {
            this.end_mile = end_mile;
        }

        public int getEh_id() {
            return eh_id;
        }

        public void setEh_id(int eh_id) {
            this.eh_id = eh_id;
        }

        public String getType_status() {
            return type_status;
        }

        public void setType_status(String type_status) {
            this.type_status = type_status;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getEc_is_system() {
            return ec_is_system;
        }

        public void setEc_is_system(String ec_is_system) {
            this.ec_is_system = ec_is_system;
        }

        public String getInput_date() {
            return input_date;
        }

        public void setInput_date(String input_date) {
            this.input_date = input_date;
        }

        public String getInput_time() {
            return input_time;
        }

        public void setInput_time(String input_time) {
            this.input_time = input_time;
        }

        public String getUser_cn() {
            return user_cn;
        }

        public void setUser_cn(String user_cn) {
            this.user_cn = user_cn;
        }

        public String getUser_no() {
            return user_no;
        }

        public void setUser_no(String user_no) {
            this.user_no = user_no;
        }

        public String getStart_mile() {
            return start_mile;
        }

        public void setStart_mile(String start_mile) {
            this.start_mile = start_mile;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getUser_title() {
            return user_title;
        }

        public void setUser_title(String user_title) {
            this.user_title = user_title;
        }

        public String getEc_cn() {
            return ec_cn;
        }

        public void setEc_cn(String ec_cn) {
            this.ec_cn = ec_cn;
        }

    }
}
