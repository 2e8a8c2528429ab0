/*
 * Stand-in for the Baidu ad SDK (outside code, an ad service): the options of one ad request
 * (SDK extras such as "use_dialog_frame", and the media's custom extensions that go with the
 * request, such as the last auction's outcome).
 */
package com.baidu.mobads.sdk.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestParameters {
    private final Map<String, String> extras;
    private final Map<String, String> custExt;

    private RequestParameters(Builder builder) {
        extras = Collections.unmodifiableMap(new LinkedHashMap<>(builder.extras));
        custExt = Collections.unmodifiableMap(new LinkedHashMap<>(builder.custExt));
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, String> getCustExt() {
        return custExt;
    }

    public static final class Builder {
        private final Map<String, String> extras = new LinkedHashMap<>();
        private final Map<String, String> custExt = new LinkedHashMap<>();

        public Builder addExtra(String key, String value) {
            if (key != null) {
                extras.put(key, value);
            }
            return this;
        }

        /** A null value leaves the key out. */
        public Builder addCustExt(String key, String value) {
            if (key != null && value != null) {
                custExt.put(key, value);
            }
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
