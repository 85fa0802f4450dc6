package com.miraria.trackcargps.service.api.jsonobject;

import com.miraria.trackcargps.models.BookingModel;

import java.util.ArrayList;

/**
 * Booking list reply. tracking reports on the session the list was asked for: return_code 1 means
 * it ended on the server.
 */
public class BookingListResponse {
    private boolean success;
    private String msg;
    private ArrayList<BookingModel> rows;
    private TrackingBean tracking;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<BookingModel> getRows() {
        return rows;
    }

    public TrackingBean getTracking() {
        return tracking;
    }

    public static class TrackingBean {
        private int return_code;
        private String return_msg;

        public int getReturn_code() {
            return return_code;
        }

        public String getReturn_msg() {
            return return_msg;
        }
    }
}
