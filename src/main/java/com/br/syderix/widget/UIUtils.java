/*
 * Static UI helpers: API-level checks that compare Build.VERSION.SDK_INT against version codes, a
 * strict-mode switch for the calling thread, a status-bar height read from the window's visible
 * frame, and two span helpers for TextView content. The private constructor keeps the class from
 * being instantiated.
 */
package com.br.syderix.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Window;
import android.widget.TextView;

/**
 * A collection of helper methods for building and working with UI components.
 */

public class UIUtils {

    public static final int ANIMATION_FADE_IN_TIME = 250;

    private UIUtils() {
    }

    /**
     * setThreadPolicy affects only the thread that calls this. detectAll already covers the disk
     * and network checks, and each violation is both logged and shown as a dialog.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void useStrictMode() {
	// Strict mode is set to log violations and show a dialog. Using it you
	// can catch some network or file access on your UI thread.
	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		.detectDiskReads().detectDiskWrites().detectNetwork()
		.detectAll().penaltyLog().penaltyDialog().build());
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

    public static int getStatusBarHeight(Window window) {
	Rect rect = new Rect();
	// The top edge of the visible display frame is taken as the height of the bar above the
	// window's content.
	window.getDecorView().getWindowVisibleDisplayFrame(rect);
	return rect.top;
    }

    public static void makeLeadingIcon(Context context, CharSequence text,
	    int drawableResId, TextView result) {
	// The leading space is a placeholder character that the ImageSpan covers over the range 0 to
	// 1, so the icon is drawn before the text.
	final SpannableStringBuilder builder = new SpannableStringBuilder(" "
		+ text);
	ImageSpan span = new ImageSpan(context, drawableResId,
		ImageSpan.ALIGN_BOTTOM);
	builder.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	result.setText(builder);
    }

    /**
     * assign span format
     */
    public static void makeCustomURLSpan(TextView text, URLSpan span) {
	text.setLinksClickable(true);
	// The TextView must currently hold a SpannedString, otherwise the cast throws
	// ClassCastException.
	SpannedString spanned = (SpannedString) text.getText();
	Object[] objs = spanned.getSpans(0, spanned.length(), Object.class);
	int start = -1;
	int end = -1;
	int flags = -1;
	boolean found = false;
	// Only the first URLSpan found is used; its start, end and flags are kept for the replacement.
	for (Object o : objs) {
	    if (o instanceof URLSpan) {
		found = true;
		start = spanned.getSpanStart(o);
		end = spanned.getSpanEnd(o);
		flags = spanned.getSpanFlags(o);
		break;
	    }
	}
	if (found) {
	    SpannableStringBuilder newspan = new SpannableStringBuilder(spanned);
	    // clearSpans removes every span in the copy, not only the URLSpan, so the given span is
	    // the only one left. If no URLSpan was found, the text is left untouched.
	    newspan.clearSpans();
	    newspan.setSpan(span, start, end, flags);
	    text.setText(newspan);
	    text.setMovementMethod(LinkMovementMethod.getInstance());
	}
    }
}
