/*
 * Static helpers for the user interface. They cover a strict-mode setup that logs and shows a
 * dialog on violations, platform version checks, and a status bar measurement. They also edit
 * spans on TextView text to add a leading icon, swap in a custom link span, or turn links into
 * colored plain text.
 */
package com.br.syderix;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Window;
import android.widget.TextView;

public class UIUtils {
    private UIUtils() {}

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void useStrictMode() {
        // detectAll already covers the disk and network checks listed before it. Each violation on
        // this thread is both logged and shown in a dialog.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .detectAll()
                .penaltyLog()
                .penaltyDialog()
                .build());
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasHoneyComb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasHoneyCombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasHoneyCombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean hasGingerBread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static final int ANIMATION_FADE_IN_TIME = 250;

    /**
     * Reads the top of the window's visible display frame. The frame excludes system decoration
     * such as the status bar, so its top is that bar's height.
     */
    public static int getStatusBarHeight(Window win) {
        Rect rectangle = new Rect();
        win.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Prepends a space and lets the image span cover just that character. So "Hi" becomes " Hi",
     * with the icon drawn at index 0 and bottom-aligned with the text.
     */
    public static void makeLeadingIcon(Context context, CharSequence text, int iconResId, TextView tv){
        SpannableStringBuilder sb = new SpannableStringBuilder(" " + text);
        final ImageSpan imageSpan = new ImageSpan(context, iconResId, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(sb);
    }

    /**
     * Requires the TextView to hold a SpannedString, or the cast fails. Only the first URLSpan
     * found decides the range and flags; the copy then loses all its spans and gets urlSpan over
     * that range. With no URLSpan the text is left as it is.
     */
    public static void makeCustomURLSpan(TextView text, URLSpan urlSpan) {
        text.setLinksClickable(true);
        SpannedString s = (SpannedString) text.getText();
        Object[] os =  s.getSpans(0, s.length(), Object.class);
        int start = -1, end = -1, flags = 0;
        boolean ok = false;
        for(Object o : os) {
            if(o instanceof URLSpan) {
                start = s.getSpanStart(o);
                end = s.getSpanEnd(o);
                flags = s.getSpanFlags(o);
                ok = true;
                break;
            }
        }

        if(ok) {
            SpannableStringBuilder newspan = new SpannableStringBuilder(s);
            newspan.clearSpans();
            newspan.setSpan(urlSpan, start, end, flags);
            text.setText(newspan);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Edits str in place. Each URLSpan is replaced by a colorPrimary foreground span over the same
     * range and with the same flags, so the text keeps a link color but is no longer a link.
     */
    public static void removeURLSpan(Context context, SpannableString str) {
        URLSpan[] spans = str.getSpans(0, str.length(), URLSpan.class);
        for(URLSpan span : spans) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary));
            int start = str.getSpanStart(span);
            int end = str.getSpanEnd(span);
            int flags = str.getSpanFlags(span);
            str.removeSpan(span);
            str.setSpan(colorSpan, start, end, flags);
        }
    }
}
