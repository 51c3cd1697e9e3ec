/*
 * Turns a server reply into error state. parse reads the text as JSON and keeps its integer
 * "error" and string "msg" fields, or sets the ERR_UKNOWN sentinel when the text is not a JSON
 * object or has no "error" key. Any error other than 0 counts in hasError, so an unparseable reply
 * also reports an error.
 */
package com.br.syderix;

import android.content.Context;
import android.content.res.Resources;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ServerResponse {

    private static final String ERR = "error";
    private static final String MSG = "msg";

    private static final int ERR_NO = 0;
    private static final int ERR_UKNOWN = Integer.MIN_VALUE;

    private int     mErr = ERR_NO;
    private String  mErrMsg;

    private Resources mRes;
    private JSONObject mInfo;

    public ServerResponse(Resources res) {
        mRes = res;
    }

    public boolean hasError() {
        return mErr != ERR_NO;
    }

    public int getError() {
        return mErr;
    }

    public ServerResponse parse(final String resp) {
        JSONObject info;
        try {
            info = JSON.parseObject(resp);
        } catch (JSONException e) {
            info = null;
        }
        if(info != null && info.containsKey(ERR)) {
            mErr = info.getInteger(ERR);
            mErrMsg = info.getString(MSG);
        } else {
            mErr = ERR_UKNOWN;
        }

        // Stored even when null, so getJSONResponse returns null after a failed parse.
        mInfo = info;

        return this;
    }

    public JSONObject getJSONResponse() {
        return mInfo;
    }

    public static ServerResponse of(Context context, String resp) {
        ServerResponse parser = new ServerResponse(context.getResources());
        return parser.parse(resp);
    }
}
