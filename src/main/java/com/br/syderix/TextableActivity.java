/*
 * Shows one scanned text record and offers actions that fit its type, which arrives with the text
 * in the launching Intent. Phone numbers can be called or added as contacts, while a background
 * lookup renames the call button after a matching contact. Email records open an email client.
 * Wi-Fi records are joined by a background task that applies the configuration, polls the
 * connection and reschedules itself through RetryPolicy and a Handler. Copy, share and QR export
 * use the Wi-Fi barcode URI for Wi-Fi records and the raw text otherwise.
 */
package com.br.syderix;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.br.syderix.content.Record;
import com.br.syderix.util.UriBarcodeUtils;
import com.br.syderix.zxing.wifi.WifiConfigManager;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

public class TextableActivity extends DetailActivity implements View.OnClickListener {

    private static final String  TAG = L.toLogTag(TextableActivity.class);

    private TextView            mTextViewTitle;
    private Button              mButtonCopy;
    private Button              mButtonCall;
    private Button              mButtonAddContact;

    /**
     * Kept so onDestroy can cancel a lookup that is still running. resolvePhoneContact clears it
     * when a match arrives.
     */
    private ContactAsyncTask    mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        mTextViewTitle = findViewById(R.id.title);

        mButtonCopy = findViewById(R.id.action_copy);
        mButtonCopy.setOnClickListener(this);

        mButtonCall = findViewById(R.id.action_call);
        mButtonCall.setOnClickListener(this);

        mButtonAddContact = findViewById(R.id.action_add_contact);
        mButtonAddContact.setOnClickListener(this);

        Intent data = getIntent();
        final String content = data.getStringExtra(IntentOptions.EXTRA_TEXT);
        if(content != null) {
            mTextViewTitle.setText(content);
            mContent = content;
        }

        // With no type extra the value is -1, so none of the type branches below runs.
        final int  type = data.getIntExtra(IntentOptions.EXTRA_TYPE, -1);
        mType = type;
        // Both the call and add-contact buttons start visible. If the lookup finds a contact,
        // resolvePhoneContact hides add-contact again.
        if(type == Record.Type.TEL) {
            mTextViewTitle.setText(ContactUtils.fastParseTel(mContent));
            mButtonCall.setVisibility(View.VISIBLE);
            mButtonAddContact.setVisibility(View.VISIBLE);
            initContactQuery();
        } else if(type == Record.Type.EMAIL) {
            EmailAddressParsedResult email = EmailUtils.parseEmail(this, mContent);
            // Only the recipients appear in the title; the subject and body are reached through
            // the preview.
            mTextViewTitle.setText(TextUtils.join("\n", email.getTos()));

            // * if only email address was contained, we avoid to display the preview(email edit text dialog)
            mButtonCall.setVisibility(View.VISIBLE);
            mButtonCall.setText(R.string.action_send_email);
            // When the record also carries a subject or body, the title gets a marker icon and
            // opens the preview on tap, and the email chooser opens at once.
            if(!(TextUtils.isEmpty(email.getSubject()) && TextUtils.isEmpty(email.getBody()))) {
                mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_email_has_text);
                mTextViewTitle.setOnClickListener(this);
                send(email);
            }
        } else if(type == Record.Type.WIFI) {
            // The call button is reused to start a connection; its click goes through useWifi.
            WifiParsedResult result = WIFIUtils.parseWifi(this, mContent);
            mTextViewTitle.setText(result.getSsid());
            mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_wifi);

            mButtonCall.setVisibility(View.VISIBLE);
            mButtonCall.setText(R.string.action_wifi_connecting);
        }
    }

    private void initContactQuery() {
        mTask = new ContactAsyncTask();
        mTask.execute(mContent);
    }

    /**
     * A match means the number already belongs to a contact, so adding is hidden and the call
     * button names that contact through action_call_somebody.
     */
    private void resolvePhoneContact(final String s) {
        mButtonAddContact.setVisibility(View.GONE);
        mButtonCall.setText(getString(R.string.action_call_somebody, s));

        mTask = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Plays the slide-out animation before finishing, in the same way as onBackPressed.
            case android.R.id.home:
                super.onOptionsItemSelected(item);
                overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
                supportFinishAfterTransition();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Wi-Fi records are re-encoded as a barcode URI for the QR code; other types use the
     * superclass content.
     */
    @Override
    protected String toQRContentString() {
        String result;
        switch (mType) {
            case Record.Type.WIFI:
                result = UriBarcodeUtils.toBarcodeUri(Record.Type.WIFI, mContent);
                break;
            default:
                result = super.toQRContentString();
        }

        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scheduled retry would start a new Wi-Fi task for this closed screen.
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // cancel(true) interrupts the worker thread, which ends the Wi-Fi polling loop early
        // through its InterruptedException branch.
        if(mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        if(mWifiTask != null) {
            mWifiTask.cancel(true);
            mWifiTask = null;
        }
    }

    @Override
    public ShareEntry getShareEntry(int flag) {
        final ShareEntry result;

        // Wi-Fi records share their barcode URI, matching what copy and the QR code use.
        switch (mType) {
            case Record.Type.WIFI:
                result = new ShareEntryImpl(UriBarcodeUtils.toBarcodeUri(Record.Type.WIFI, mContent));
                break;
            default:
                result = super.getShareEntry(flag);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                EmailAddressParsedResult result = EmailUtils.parseEmail(this, mContent);
                EmailUtils.buildPreview(this, result.getTos(), result.getSubject(), result.getBody());
                break;
            case R.id.action_call:
                if(mType == Record.Type.EMAIL) {
                    EmailAddressParsedResult email = EmailUtils.parseEmail(this, mContent);
                    send(email);
                } else if(mType == Record.Type.WIFI) {
                    // Resetting gives a user tap the full count of retries. Passing true shows the
                    // loading dialog, which scheduled retries leave open by passing false.
                    if(mRetryPolicy != null) mRetryPolicy.reset();
                    useWifi(true);
                } else {
                    ActivityUtils.callNumber(this, ContactUtils.fastParseTel(mContent));
                }
                break;
            case R.id.action_add_contact:
                ActivityUtils.addContact(this, mTextViewTitle.getText().toString().trim());
                break;
            case R.id.action_copy:
                switch (mType) {
                    case Record.Type.WIFI:
                        CopyUtils.copyText(this, UriBarcodeUtils.toBarcodeUri(Record.Type.WIFI, mContent));
                        break;
                    default:
                        CopyUtils.copyText(this, mContent);
                        break;
                }

                Toast.makeText(this, R.string.msg_action_copy, Toast.LENGTH_LONG).show();
                break;
            default:

                break;
        }
    }

    /**
     * Both are created lazily by retry on the first failed connection and are kept across
     * attempts.
     */
    private RetryPolicy mRetryPolicy;
    private Handler     mHandler;

    private WifiAsyncTask mWifiTask;

    /**
     * Asks the policy for another attempt. When increase returns true, it schedules useWifi(false)
     * after getDuration milliseconds. The return value tells onPostExecute whether the loading
     * dialog must stay up.
     */
    private boolean retry() {
        if(mRetryPolicy == null) {
            mRetryPolicy = new RetryPolicy();
        }

        if(mHandler == null) {
            mHandler = new Handler();
        }

        boolean hasMore = mRetryPolicy.increase();
        if(hasMore) {
            Log.d(TAG, "retry connecting " + mRetryPolicy.getDuration());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    useWifi(false);
                }
            }, mRetryPolicy.getDuration());
        }

        return hasMore;
    }

    /**
     * Pause between connection checks. With 10 checks, the poll waits up to about 3 seconds (10 ×
     * 300 ms).
     */
    private static final int DETECTING_INTERVAL = 300; //millis_sec

    private class WifiAsyncTask extends WifiConfigManager {
        public WifiAsyncTask(WifiManager wifiManager) {
            super(wifiManager);
        }

        /**
         * Lets WifiConfigManager apply the configuration, then checks up to 10 times whether the
         * device has joined the SSID, sleeping 300 ms after each check, even a successful one. The
         * result is true only if both the base result and the check succeed.
         */
        @Override
        protected Boolean doInBackground(WifiParsedResult... params) {
            Boolean result = super.doInBackground(params);
            boolean enabled = false;
            WifiParsedResult wifi = params[0];
            int duration = 10;
            while(!enabled && duration > 0) {
                enabled = WIFIUtils.findWifiNetwork(TextableActivity.this, wifi.getSsid());
                try {
                    Thread.sleep(DETECTING_INTERVAL);
                    --duration;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    result = enabled & result;
                    break;
                }
            }

            result = enabled & result;

            return result;
        }

        /**
         * Clears mWifiTask first so the field does not keep a finished task. It returns early if
         * the screen is already destroyed, so no dialog or toast is touched.
         */
        @Override
        protected void onPostExecute(Boolean connected) {
            mWifiTask = null;
            if(isDestroyed()) {
                return;
            }

            WifiParsedResult wifi = WIFIUtils.parseWifi(TextableActivity.this, mContent);
            if(connected) {
                LoadingDialogFragment.hideDialog(getSupportFragmentManager());
                Toast.makeText(getApplicationContext(), getString(R.string.msg_connected_wifi, wifi.getSsid()), Toast.LENGTH_SHORT).show();
                mButtonCall.setText(R.string.action_wifi_reconnect);
            } else {
                // When a retry is scheduled, the loading dialog stays open for the next attempt;
                // only the last failure hides it and shows the failure toast.
                if(retry()) {
                    return;
                } else {
                    LoadingDialogFragment.hideDialog(getSupportFragmentManager());
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_connect_fail, wifi.getSsid()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Parses the stored content on each attempt and keeps the task in mWifiTask so onDestroy can
     * cancel it.
     */
    private void useWifi(boolean loading) {
        WifiParsedResult wifi = WIFIUtils.parseWifi(this, mContent);
        if(loading) {
            LoadingDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.msg_connecting_to_wifi));
        }

        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        mWifiTask = new WifiAsyncTask(wm);
        mWifiTask.execute(wifi);
    }

    private void send(EmailAddressParsedResult email) {
        ActivityUtils.email(this, email.getTos(), email.getSubject(), email.getBody(), null,
                getResources().getString(R.string.activity_text_choose_email_client));
    }

    /**
     * Looks up a contact name for the number off the main thread. A null or empty result leaves
     * the buttons as they are.
     */
    private class ContactAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return ContactUtils.findContactByTel(getApplicationContext(), params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if(!TextUtils.isEmpty(s)) {
                resolvePhoneContact(s);
            }
        }
    }
}
