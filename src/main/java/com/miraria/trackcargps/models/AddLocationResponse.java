/*
 * TrackingRequest.addLocations hands this parsed reply to onSuccess only when success is true;
 * otherwise msg goes to onFailure.
 */
package com.miraria.trackcargps.models;

/**
 * Location upload reply.
 */
public class AddLocationResponse {
    private boolean success;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
