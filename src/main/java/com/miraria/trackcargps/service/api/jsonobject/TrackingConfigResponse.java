package com.miraria.trackcargps.service.api.jsonobject;

import com.miraria.trackcargps.service.tracking.storage.ConfigCountry;

import java.util.List;

/**
 * Tracking configuration reply: the map library and the countries whose street graphs the server
 * serves.
 */
public class TrackingConfigResponse {
    private boolean success;
    private RowsBean rows;

    public boolean isSuccess() {
        return success;
    }

    public RowsBean getRows() {
        return rows;
    }

    public static class RowsBean {
        private String map_lib;
        private List<ConfigCountry> country;

        public String getMap_lib() {
            return map_lib;
        }

        public List<ConfigCountry> getCountry() {
            return country;
        }
    }
}
