/*
 * Carries the sign-in reply. Gson fills the fields by name: success and msg tell whether sign-in
 * worked, and the other strings are values the server returns.
 */
package com.miraria.trackcargps.service.api.jsonobject;

/**
 * Sign-in reply. Fields are named after the JSON keys for Gson.
 */
public class LoginResponse {
    /**
     * A key missing from the JSON leaves the field false or null.
     */
    private boolean success;
    private String msg;
    private String u_no;
    private String u_cn;
    private String cookie;
    private String hmail_key;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public String getU_no() {
        return u_no;
    }

    public String getU_cn() {
        return u_cn;
    }

    public String getCookie() {
        return cookie;
    }

    public String getHmail_key() {
        return hmail_key;
    }
}
