/*
 * Translates between ZXing's parsed result kinds and the app's int record types, and turns a type
 * into list text, a localized label or an icon resource. Every switch falls back to the plain-text
 * case, so an unknown int still gets a result.
 */
package com.br.syderix;

import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.br.syderix.content.Record;
import com.google.zxing.client.result.ParsedResultType;

/**
 * Utils to translate between ParsedResultType and static int type
 * (0 text, 1 url, 2 tel, 3 contact, 4 email, 5 wifi)
 */
public class RecordType {

    /**
     * Uses the same five categories as QRUtils.typeof; kinds such as ISBN, PRODUCT, GEO or
     * CALENDAR become TEXT.
     */
    public static int parseType(ParsedResultType type) {
        int toType;
        switch (type) {
            case URI:
                toType = Record.Type.HTTP_URL;
                break;
            case TEL:
                toType = Record.Type.TEL;
                break;
            case ADDRESSBOOK:
                toType = Record.Type.CONTACT;
                break;
            case EMAIL_ADDRESS:
                toType = Record.Type.EMAIL;
                break;
            case WIFI:
                toType = Record.Type.WIFI;
                break;
            default:
                toType = Record.Type.TEXT;
                break;
        }

        return toType;
    }

    /**
     * Replaces the raw content with the summary from that type's fast parser; URL, TEXT and
     * unknown types return content unchanged.
     */
    public static String getTextOf(Resources res, String content, int type) {
        switch(type) {
            case Record.Type.TEL:
                content = ContactUtils.fastParseTel(content);
                break;
            case Record.Type.CONTACT:
                content = ContactUtils.fastParseContact(content);
                break;
            case Record.Type.EMAIL:
                content = EmailUtils.fastParseEmail(content);
                break;
            case Record.Type.WIFI:
                content = WIFIUtils.fastParseWiFi(content);
                break;
            case Record.Type.HTTP_URL:
            default:
                break;
        }

        return content;
    }


    static CharSequence highlightHostOf(Resources res, String url) {
        CharSequence s = url;
        // Colors the first occurrence of the host inside the raw url: if the host starts at index
        // 8 and has 9 characters, characters 8 to 16 are colored. A url with no host, such as a
        // bare path, comes back as the plain string.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        if (!TextUtils.isEmpty(host)) {
            int pos = url.indexOf(host);
            SpannableStringBuilder sb = new SpannableStringBuilder(url);
            ForegroundColorSpan fcs = new ForegroundColorSpan(res.getColor(R.color.colorPrimary));      // highlight
            // INCLUSIVE_EXCLUSIVE lets text inserted at the host's start join the span, while text
            // added right after it stays uncolored.
            sb.setSpan(fcs, pos, pos + host.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            s = sb;
        }
        return s;
    }



    /**
     * Labels come from string resources, so they follow the device locale.
     */
    public static String getTypeTextOf(Resources res, int type) {
        String text;
        switch (type) {
            case Record.Type.WIFI:
                text = res.getString(R.string.record_type_wifi);
                break;
            case Record.Type.EMAIL:
                text = res.getString(R.string.record_type_email);
                break;
            case Record.Type.TEL:
                text = res.getString(R.string.record_type_tel);
                break;
            case Record.Type.CONTACT:
                text = res.getString(R.string.record_type_contact);
                break;
            case Record.Type.HTTP_URL:
                text = res.getString(R.string.record_type_http_url);
                break;
            case Record.Type.TEXT:
            default:
                text = res.getString(R.string.record_type_text);
                break;
        }

        return text;
    }

    public static int getTypeIconOf(int type) {
        int resid;
        switch (type) {
            case Record.Type.WIFI:
                resid = R.drawable.type_wifi;
                break;
            case Record.Type.EMAIL:
                resid = R.drawable.type_email;
                break;
            case Record.Type.TEL:
                resid = R.drawable.type_tel;
                break;
            case Record.Type.CONTACT:
                resid = R.drawable.type_contact;
                break;
            case Record.Type.HTTP_URL:
                resid = R.drawable.type_url;
                break;
            case Record.Type.TEXT:
            default:
                resid = R.drawable.type_text;
                break;
        }

        return resid;
    }
}
