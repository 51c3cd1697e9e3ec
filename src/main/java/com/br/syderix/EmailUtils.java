/*
 * Email helpers: a fast regex pull of an address out of text, a full parse through ZXing's result
 * parsers, and a dialog that previews a message's recipients, subject and body.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

public class EmailUtils {

    public static String fastParseEmail(String input){
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(input);
        // Gives the first address found, or the whole input unchanged when there is none.
        return matcher.find()? matcher.group(0): input;
    }

    public static @Nullable EmailAddressParsedResult parseEmail(Activity activity, String input){
        EmailAddressParsedResult result = null;
        try {
            // The text is wrapped as a QR Result so ResultParser can classify it; any result that
            // is not an email yields null.
            Result src = new Result(input, input.getBytes("UTF-8"), null, BarcodeFormat.QR_CODE);
            ParsedResult parse = ResultParser.parseResult(src);
            if(parse instanceof EmailAddressParsedResult){
                result = (EmailAddressParsedResult) parse;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void buildPreview(Context context, String[] to, String subject, String data){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AppThemeDialog);
        dialog.setView(R.layout.dialog_email_preview);
        AlertDialog alert = dialog.create();
        alert.show();
        // The views are looked up after show(), once the dialog's layout is in place.
        TextView tvTo = alert.findViewById(R.id.to);
        tvTo.setText(TextUtils.join(", ", to));
        TextView tvSubject = alert.findViewById(R.id.subject);
        // An empty subject or body leaves the layout's own text in place.
        if(!TextUtils.isEmpty(subject)) {
            tvSubject.setText(subject);
        }
        TextView tvData = alert.findViewById(R.id.text);
        if(!TextUtils.isEmpty(data)) {
            tvData.setText(data);
        }
    }
}
