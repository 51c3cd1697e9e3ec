/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves. It
 * sends nothing: every request the app hands over is kept in WXAPIFactory.SENT for a run to read.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WXAPIFactory {

    /** Every request sent through any IWXAPI, oldest first. */
    public static final List<SendMessageToWX.Req> SENT = new CopyOnWriteArrayList<SendMessageToWX.Req>();

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return SENT.add(req);
            }
        };
    }
}
