/*
 * Copies text to the system clipboard as a plain-text clip, replacing the current primary clip.
 */
package com.br.syderix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class CopyUtils {

    public static void copyText(Context context, CharSequence text) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("label", text));
    }

}
