/*
 * Fetches the booking list with a GET under a fixed tag, so cancelBookingList can drop a fetch
 * still pending. The reply passes through ApiRequest.reply: a parsed reply with success set
 * reaches onSuccess, and every other outcome reaches onFailure as a message.
 */
package com.miraria.trackcargps.service.api.reserve;

import android.content.Context;

import com.miraria.trackcargps.service.api.HttpClient;
import com.miraria.trackcargps.service.api.NameValuePair;
import com.miraria.trackcargps.service.api.jsonobject.BookingListResponse;

import java.util.ArrayList;
import java.util.List;

public class BookingListRequest extends ApiRequest {
    /**
     * Tags group requests in HttpClient so that cancelByTag can drop them as a set.
     */
    private static final String TAG_BOOKING_LIST = "TAG_BOOKING_LIST";
    private static final String TAG_CAR_AVAILABLE = "TAG_CAR_AVAILABLE";

    public interface BookingListCallback {
        void onSuccess(BookingListResponse response);

        void onFailure(String message);
    }

    public BookingListRequest(HttpClient httpClient) {
        super(httpClient);
    }

    /**
     * The user's bookings; sessionId is the running tracking session (empty when none), whose
     * state the reply reports in its tracking part.
     */
    public void fetchBookingList(Context context, String sessionId, final BookingListCallback callback) {
        List<NameValuePair> params = new ArrayList<>();
        // The session goes under eh_idx, the same key TrackingRequest.endTracking uses.
        params.add(new NameValuePair("eh_idx", sessionId));
        // A reply with success false reaches onFailure with its msg, and so do parse and network
        // errors.
        httpClient.getAsync(context, buildUrl("/ngw/resource/reserve/booking_list"), params,
                reply(BookingListResponse.class, BookingListResponse::isSuccess, BookingListResponse::getMsg,
                        callback::onSuccess, callback::onFailure), TAG_BOOKING_LIST);
    }

    public void cancelBookingList() {
        httpClient.cancelByTag(TAG_BOOKING_LIST);
    }

    public void cancelCarAvailable() {
        httpClient.cancelByTag(TAG_CAR_AVAILABLE);
    }
}
