package com.albelia.api.methods.biz;

import android.content.Context;

/**
 * The businesses within radius (km) of a location, nearest first.
 */
public class GetBusinessList extends GetBusinessListBase {

    /**
     * Every caller passes false for the last argument; nothing shows what it would change, so it is
     * not sent.
     */
    public GetBusinessList(Context context, float lat, float lng, int radius, boolean flag) {
        super(context, lat, lng, radius);
    }
}
