/*
 * Immutable value built from a server JSON object by fromJson. fromJson requires the reference and
 * price keys and throws JSONException when either is absent. The duration becomes null when its
 * key is absent or JSON null, and the price stays the string as received.
 */
package com.ixtazo.twpublishing.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription the server sells through the store: its product reference (the store sku), its
 * duration ("1 month", "1 year", ...) and its price in hundredths ("999").
 */
public class TWChannelProduct {

    private final String channelProductReference;
    private final String channelProductDuration;
    private final String channelProductPrice;

    public TWChannelProduct(String reference, String duration, String price) {
        channelProductReference = reference;
        channelProductDuration = duration;
        channelProductPrice = price;
    }

    public static TWChannelProduct fromJson(JSONObject json) throws JSONException {
        return new TWChannelProduct(json.getString("ChannelProductReference"),
                json.isNull("ChannelProductDuration") ? null : json.getString("ChannelProductDuration"),
                json.getString("ChannelProductPrice"));
    }

    public String getChannelProductReference() {
        return channelProductReference;
    }

    public String getChannelProductDuration() {
        return channelProductDuration;
    }

    public String getChannelProductPrice() {
        return channelProductPrice;
    }
}
