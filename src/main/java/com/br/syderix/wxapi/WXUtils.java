/*
 * Wraps a web page, text or image in a WXMediaMessage, optionally with a 120 × 120 thumbnail, and
 * sends it through the given IWXAPI. The shorter shareUrl and shareImage overloads default to
 * recycling the bitmap passed in. send picks the target from scene: 1 means moments and any other
 * value means a chat. Each share returns sendReq's result.
 */
package com.br.syderix.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.br.syderix.FileUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Builds WeChat messages and sends them to a chat (scene 0) or to moments (scene 1).
 */
public final class WXUtils {

    private static final int THUMB_SIZE = 120;

    private WXUtils() {
    }

    public static boolean shareUrl(IWXAPI api, String url, String description, int scene) {
        return shareUrl(api, url, description, null, scene);
    }

    public static boolean shareUrl(IWXAPI api, String url, String title, Bitmap thumb, int scene) {
        return shareUrl(api, url, title, thumb, true, scene);
    }

    /**
     * With recycle set, the thumb bitmap must not be used afterwards.
     */
    public static boolean shareUrl(IWXAPI api, String url, String title, Bitmap thumb,
                                   boolean recycle, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        // The title also serves as the description.
        msg.description = title;
        if (thumb != null) {
            msg.thumbData = thumbData(thumb, recycle);
        }
        return send(api, "webpage", msg, scene);
    }

    public static boolean shareText(IWXAPI api, String text, String description, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = description;
        return send(api, "text", msg, scene);
    }

    public static boolean shareImage(IWXAPI api, Context context, Bitmap bitmap, int scene) {
        return shareImage(api, context, bitmap, scene, true);
    }

    public static boolean shareImage(IWXAPI api, Context context, Bitmap bitmap, int scene,
                                     boolean recycle) {
        // The full image is encoded before thumbData runs, because thumbData may recycle this
        // bitmap.
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(FileUtils.bmpToByteArray(bitmap, false)));
        msg.thumbData = thumbData(bitmap, recycle);
        return send(api, "img", msg, scene);
    }

    private static byte[] thumbData(Bitmap bitmap, boolean recycle) {
        // Scales to exactly 120 × 120 whatever the aspect ratio, so an 800 × 600 picture becomes a
        // squashed square. createScaledBitmap can hand back the source itself, and the thumb !=
        // bitmap test tells the two cases apart.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        byte[] data = FileUtils.bmpToByteArray(thumb, thumb != bitmap);
        if (recycle) {
            bitmap.recycle();
        }
        return data;
    }

    private static boolean send(IWXAPI api, String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type prefix followed by the millisecond clock, such as "img" plus the current time.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // Any scene other than 1, including 0, goes to a chat.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }
}
