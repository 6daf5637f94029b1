/*
 * Holds watermark fields as string claims of an encodable token. resetWatermark drops every claim
 * and leaves only watermark set to 0. setField and merge then add or overwrite fields on top of
 * it.
 */
package com.nordedex.isul.data;

import com.nordedex.isul.WatermarkView;

import org.json.JSONObject;

public class WatermarkData extends EncodableToken implements WatermarkView {
    private static final String WATERMARK_KEY = "watermark";
    private static final String WATERMARK_VALUE = "0";

    public WatermarkData() {
        super();
    }

    public WatermarkData(String token) {
        super(token);
    }

    public void resetWatermark() {
        setOnlyClaim(WATERMARK_KEY, WATERMARK_VALUE);
    }

    public void setField(String field, String value) {
        putStringClaim(field, value);
    }

    public void merge(JSONObject watermarkFields) {
        putAllClaims(watermarkFields);
    }

}
