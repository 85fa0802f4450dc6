/*
 * Sends the three tracking calls to the stored server as POSTs: start, end and location upload.
 * Each call has its own tag, so one kind can be cancelled without touching the others. Each reply
 * goes through ApiRequest.reply. Callers therefore see either the parsed model with its success
 * flag true or a message string. The class keeps no state between calls beyond the shared
 * HttpClient.
 */
package com.miraria.trackcargps.service.api.reserve;

import android.content.Context;

import com.miraria.trackcargps.models.AddLocationResponse;
import com.miraria.trackcargps.models.EndTrackingModel;
import com.miraria.trackcargps.models.StartTrackingModel;
import com.miraria.trackcargps.service.api.HttpClient;
import com.miraria.trackcargps.service.api.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class TrackingRequest extends ApiRequest {
    /**
     * Each call type has its own tag, so cancelling one kind leaves pending calls of the other two
     * kinds running.
     */
    private static final String TAG_START_TRACKING = "TAG_START_TRACKING";
    private static final String TAG_END_TRACKING = "TAG_END_TRACKING";
    private static final String TAG_ADD_LOCATION = "TAG_ADD_LOCATION";

    /**
     * ApiRequest.reply calls one of the two methods for each result that HttpClient delivers.
     */
    public interface StartTrackingCallback {
        void onSuccess(StartTrackingModel response);

        void onFailure(String error);
    }

    public interface EndTrackingCallback {
        void onSuccess(EndTrackingModel model);

        void onFailure(String message);
    }

    public interface AddLocationCallback {
        void onSuccess(AddLocationResponse response);

        void onFailure(String msg);
    }

    public TrackingRequest(HttpClient httpClient) {
        super(httpClient);
    }

    public void startTracking(Context context, String userId, String equipId, String esIdx, String deviceId,
                              String pushToken, final StartTrackingCallback callback) {
        List<NameValuePair> params = new ArrayList<>();
        // The server keys differ from the Java names: userId goes as cn_id_ec and equipId as
        // equip_id.
        params.add(new NameValuePair("cn_id_ec", userId));
        params.add(new NameValuePair("equip_id", equipId));
        params.add(new NameValuePair("es_idx", esIdx));
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("push_token", pushToken));
        // A reply whose success is false goes to onFailure with its msg, as do parse and network
        // errors.
        httpClient.postAsync(context, buildUrl("/ngw/resource/reserve/tracking_start"), params,
                reply(StartTrackingModel.class, StartTrackingModel::isSuccess, StartTrackingModel::getMsg,
                        callback::onSuccess, callback::onFailure), TAG_START_TRACKING);
    }

    /**
     * km is the odometer reading at the end, as the driver typed it.
     */
    public void endTracking(Context context, String km, String esIdx, String sessionId, String userId,
                            String equipId, final EndTrackingCallback callback) {
        List<NameValuePair> params = new ArrayList<>();
        // The reading is sent under end_mile with no check in this method.
        params.add(new NameValuePair("end_mile", km));
        params.add(new NameValuePair("es_idx", esIdx));
        // sessionId goes as eh_idx, the same key BookingListRequest uses for the running session.
        params.add(new NameValuePair("eh_idx", sessionId));
        params.add(new NameValuePair("cn_id_ec", userId));
        params.add(new NameValuePair("equip_id", equipId));
        httpClient.postAsync(context, buildUrl("/ngw/resource/reserve/tracking_end"), params,
                reply(EndTrackingModel.class, EndTrackingModel::isSuccess, EndTrackingModel::getMsg,
                        callback::onSuccess, callback::onFailure), TAG_END_TRACKING);
    }

    /**
     * locationsJson is the JSON array of LocationRequestObject, one per pending session.
     */
    public void addLocations(Context context, String locationsJson, final AddLocationCallback callback) {
        List<NameValuePair> params = new ArrayList<>();
        // The whole batch travels as one form field, so the reply's single success flag covers
        // every session in it.
        params.add(new NameValuePair("locations", locationsJson));
        httpClient.postAsync(context, buildUrl("/ngw/resource/reserve/tracking_location"), params,
                reply(AddLocationResponse.class, AddLocationResponse::isSuccess, AddLocationResponse::getMsg,
                        callback::onSuccess, callback::onFailure), TAG_ADD_LOCATION);
    }

    /**
     * Only requests sent under this tag are dropped; end and location uploads continue.
     */
    public void cancelStartTracking() {
        httpClient.cancelByTag(TAG_START_TRACKING);
    }

    public void cancelEndTracking() {
        httpClient.cancelByTag(TAG_END_TRACKING);
    }

    public void cancelAddLocation() {
        httpClient.cancelByTag(TAG_ADD_LOCATION);
    }
}
