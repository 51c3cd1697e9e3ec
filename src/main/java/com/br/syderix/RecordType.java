package com.br.syderix;

import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.zxing.client.result.ParsedResultType;

/**
 * Utils to translate between ParsedResultType and static int type
 * (0 text, 1 url, 2 tel, 3 contact, 4 email, 5 wifi)
 */
public class RecordType {

    /**
     * Maps ZXing's parsed type to the same codes QRUtils.typeof returns. Unlisted types, including
     * TEXT, become 0.
     */
    public static int parseType(ParsedResultType type) {
        int toType;
        switch (type) {
            case URI:
                toType = 1;
                break;
            case TEL:
                toType = 2;
                break;
            case ADDRESSBOOK:
                toType = 3;
                break;
            case EMAIL_ADDRESS:
                toType = 4;
                break;
            case WIFI:
                toType = 5;
                break;
            default:
                toType = 0;
                break;
        }

        return toType;
    }

    /**
     * Returns the text to show for a record. URL (1) and unknown types return content unchanged.
     */
    public static String getTextOf(Resources res, String content, int type) {
        switch(type) {
            case 2:
                content = ContactUtils.fastParseTel(content);
                break;
            case 3:
                content = ContactUtils.fastParseContact(content);
                break;
            case 4:
                content = EmailUtils.fastParseEmail(content);
                break;
            case 5:
                content = WIFIUtils.fastParseWiFi(content);
                break;
            case 1:
            default:
                break;
        }

        return content;
    }


    static CharSequence highlightHostOf(Resources res, String url) {
        CharSequence s = url;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        if (!TextUtils.isEmpty(host)) {
            int pos = url.indexOf(host);
            SpannableStringBuilder sb = new SpannableStringBuilder(url);
            ForegroundColorSpan fcs = new ForegroundColorSpan(res.getColor(R.color.colorPrimary));      // highlight
            // INCLUSIVE_EXCLUSIVE lets text inserted at the start of the host join the span, but
            // not text added after it.
            sb.setSpan(fcs, pos, pos + host.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            s = sb;
        }
        return s;
    }



    public static String getTypeTextOf(Resources res, int type) {
        String text;
        // Unknown codes fall back to the plain text label, as in getTypeIconOf.
        switch (type) {
            case 5:
                text = res.getString(R.string.record_type_wifi);
                break;
            case 4:
                text = res.getString(R.string.record_type_email);
                break;
            case 2:
                text = res.getString(R.string.record_type_tel);
                break;
            case 3:
                text = res.getString(R.string.record_type_contact);
                break;
            case 1:
                text = res.getString(R.string.record_type_http_url);
                break;
            case 0:
            default:
                text = res.getString(R.string.record_type_text);
                break;
        }

        return text;
    }

    public static int getTypeIconOf(int type) {
        int resid;
        switch (type) {
            case 5:
                resid = R.drawable.type_wifi;
                break;
            case 4:
                resid = R.drawable.type_email;
                break;
            case 2:
                resid = R.drawable.type_tel;
                break;
            case 3:
                resid = R.drawable.type_contact;
                break;
            case 1:
                resid = R.drawable.type_url;
                break;
            case 0:
            default:
                resid = R.drawable.type_text;
                break;
        }

        return resid;
    }
}
