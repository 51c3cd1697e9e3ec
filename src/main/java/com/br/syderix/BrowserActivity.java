/*
 * Runs an in-app web browser around one WebView, whose action bar holds an EditText that shows the
 * page title and turns into an address and search box when focused. The first page comes from the
 * URL in the launching intent, and WebView callbacks feed a progress bar, the address bar text, an
 * error flag and a title hint stored on a record. On API 19 and up, a script that collects large
 * images is evaluated to show or hide a floating button, to fill a gallery dialog and to pick a
 * thumbnail for a share. Long-pressing an image offers QR decoding in a background task. Callbacks
 * share state through the bit flags in mMyFlags, which onCreateOptionsMenu reads each time the
 * menu is invalidated.
 */
package com.br.syderix;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.br.syderix.content.TransContract;
import com.br.syderix.widget.ScrollDelegator;
import com.br.syderix.wxapi.WXUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

/**
 * Members such as mContent, mRecordManager, mWXApi, pendingActivityAnimation and onUpdateRecord
 * come from DetailActivity. The activity is its own focus, text, editor-action and click listener,
 * so the address bar and the floating button call straight into the methods below.
 */
public class BrowserActivity extends DetailActivity implements View.OnFocusChangeListener, TextWatcher, EditText.OnEditorActionListener, View.OnClickListener {

    private static final String TAG = L.toLogTag(BrowserActivity.class);

    private static final boolean DEBUG = false;

    /**
     * Holds the URL read from EXTRA_URL in onCreate; when it is null, no page is loaded.
     */
    private String mIntentUri;

    private WebView mWebView;
    private EditText mEditText;
    private TextView mHint;
    private ProgressBar mProgressBar;

    /**
     * Main-thread handler created at the end of onCreate. It acts only on MESSAGE_NOTIFY_SCROLL,
     * which the WebView touch listener posts so the page is checked again for images.
     */
    private Handler mHandler;

    private static final int MESSAGE_NOTIFY_SCROLL = 1;
    /**
     * Delay in milliseconds before MESSAGE_NOTIFY_SCROLL is handled. Each touch down or up removes
     * the pending message and posts it again, so the check runs one second after the last such
     * touch.
     */
    private static final int SEND_MESSAGE_DELAY = 1000;

    /**
     * Bits of mMyFlags, with the distinct values 1, 2, 4, 8 and 16, so they combine with | and are
     * tested with &. HAS_ERROR marks a failed load, TITLE_SETTLE stops title storing, BAR_FOCUS
     * marks the address bar in edit mode, FAB_HIDDEN marks the button animated out while it is
     * still VISIBLE, and HAS_IMAGES marks that a scan found images.
     */
    private static final int HAS_ERROR = 1;
    private static final int TITLE_SETTLE = 2;
    private static final int BAR_FOCUS = 1 << 2;
    private static final int FAB_HIDDEN = 1 << 3;
    private static final int HAS_IMAGES = 1 << 4;

    private int mMyFlags;
    private FloatingActionButton mFab;
    private ShareAsyncTask mShareTask;
    /**
     * Image URL from the last long-press. DecodeAsyncTask reads this field while it runs instead
     * of taking a parameter, so it must be set before reallyDoQRScan starts the task.
     */
    private String mTmpImageUrl;
    /**
     * Holds at most one decode task: reallyDoQRScan cancels the previous task before replacing it,
     * and onPostExecute clears the field.
     */
    private DecodeAsyncTask mTask;

    // Collects the full URLs of large images whose src attribute is contained in the resolved URL
    private static final String JS_FIND_ALL_IMAGES = "(function(){var images=[]," +
            "src=null,fullSrc=null;" +
            "for(var i=0,list=document.images,len=list.length;i<len;i++){" +
            "if(list[i].offsetWidth>300" +
            "||list[i].offsetHeight>300){" +
            "src=list[i].getAttribute(\"src\");" +
            "fullSrc=list[i].src;" +
            "if(src&&fullSrc&&fullSrc.indexOf(src)!=-1){" +
            "images.push(fullSrc)}}}" +
            "return images.join(\",\")})();";

    /**
     * Shows the bar while a load is below 100 and hides it at 100. A value of 40 with the bar gone
     * makes it VISIBLE and then sets 40. A value of 100 with the bar visible hides it and returns
     * without setting progress. A value of 100 with the bar already gone just sets 100 on the
     * hidden bar.
     */
    private void updateProgress(int progress) {
        if (progress < 100 && mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else if (progress == 100) {
            if (mProgressBar.getVisibility() != View.GONE) {
                mProgressBar.setVisibility(View.GONE);
                return;
            }
        }
        mProgressBar.setProgress(progress);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // The parent's result decides whether the panel is shown; this override only adds the
        // gallery item.
        final boolean result = super.onPrepareOptionsPanel(view, menu);

        final MenuItem galleryMenu = menu.findItem(R.id.action_display_gallery);
        // The gallery action runs evaluateJavascript, which needs API 19, so the item is turned on
        // only when UIUtils.hasKitkat() passes. Otherwise it keeps whatever state the menu
        // resource gives it.
        if (UIUtils.hasKitkat()) {
            galleryMenu.setEnabled(true)
                    .setVisible(true);
        }

        return result;
    }

    @SuppressWarnings("All")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on every supportInvalidateOptionsMenu call. Focus changes, text
        // edits, page starts and load errors all make that call, so the groups below follow the
        // current flags.
        getMenuInflater().inflate(R.menu.menu_browser, menu);

        // While the address bar is being edited, the page actions are hidden and the close group
        // shows only when there is text. Focusing with an empty bar hides both groups; typing one
        // character fires onTextChanged, which rebuilds the menu and shows close.
        if ((mMyFlags & BAR_FOCUS) != 0) {
            menu.setGroupEnabled(R.id.actions, false);
            menu.setGroupVisible(R.id.actions, false);

            boolean enabled = true;
            if (mEditText != null && TextUtils.isEmpty(mEditText.getText())) {
                enabled = false;
            }

            menu.setGroupEnabled(R.id.close, enabled);
            menu.setGroupVisible(R.id.close, enabled);
        } else {
            menu.setGroupEnabled(R.id.actions, true);
            menu.setGroupVisible(R.id.actions, true);

            menu.setGroupEnabled(R.id.close, false);
            menu.setGroupVisible(R.id.close, false);
        }

        // Sharing is off while HAS_ERROR is set; onPageStarted clears the flag on the next load.
        MenuItem entry = menu.findItem(R.id.action_share);
        entry.setEnabled((mMyFlags & HAS_ERROR) == 0);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onShareItemClick(int flag) {
        // On API 19 and up, the two chat targets go through shareUrl, which tries to attach the
        // page's first large image as a thumbnail. All other flags, and older devices, use the
        // parent's share handling.
        switch (flag) {
            case ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND:
            case ShareDialogFragment.FLAG_BUTTON_WECHAT_MOMENT:
                // FRIEND shares to a chat session (scene 0), MOMENT to the timeline (scene 1)
                int scene = (flag == ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND) ? 0 : 1;
                if(UIUtils.hasKitkat()) {
                    shareUrl(flag, scene);
                } else {
                    super.onShareItemClick(flag);
                }
                break;
            default :
                super.onShareItemClick(flag);
        }
    }

    @TargetApi(19)
    private void shareUrl(final int flag, final int scene) {
        // With mWebView null, as after onDestroy, a tap does nothing at all, not even the fallback
        // share.
        if(mWebView != null) {
            mWebView.evaluateJavascript(JS_FIND_ALL_IMAGES, new ValueCallback<String>() {
                @SuppressWarnings("ResultOfMethodCallIgnored")
                @Override
                public void onReceiveValue(String value) {
                    // evaluateJavascript returns the script's value JSON-encoded, so the joined
                    // string arrives wrapped in double quotes and trimQuotes strips them. A page
                    // with no large images yields an empty string.
                    String urls = trimQuotes(value);
                    if(!TextUtils.isEmpty(urls)) {
                        String[] pictures = urls.split(",");
                        // Only the first large image in document order becomes the poster; the
                        // rest are ignored.
                        String poster = pictures[0];
                        // Cancelling the earlier share task keeps at most one in flight, so two
                        // quick share taps produce one share.
                        if(mShareTask != null) {
                            mShareTask.cancel(true);
                        }
                        
                        mShareTask = new ShareAsyncTask(flag, scene);
                        mShareTask.execute(poster);

                    } else {
                        // No large image was found, so the parent's share handling runs without a
                        // thumbnail.
                        BrowserActivity.super.onShareItemClick(flag);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Up navigation: the parent handles home first, then the activity sets its pending
            // animation and finishes with the transition.
            case android.R.id.home: {
                super.onOptionsItemSelected(item);
                pendingActivityAnimation();
                supportFinishAfterTransition();
                break;
            }
            case R.id.action_copy: {
                // Copies the WebView's current URL, which can differ from the intent URL after
                // navigation.
                CopyUtils.copyText(this, mWebView.getUrl());
                Toast.makeText(this, R.string.msg_action_copy, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.action_in_browser: {
                ActivityUtils.openBrowser(this, mWebView.getUrl());
                break;
            }
            // Same path as the floating button: scan the page for large images and show them in a
            // gallery.
            case R.id.action_display_gallery: {
                if(UIUtils.hasKitkat()) {
                    exeJS(null);
                }
                break;
            }
            // Clears the address bar and hides the title hint; the menu rebuild then hides the
            // close group because the text is now empty.
            case R.id.action_clear:{
                if(mEditText != null) {
                    mEditText.getText().clear();
                }

                if(mHint != null) {
                    mHint.setVisibility(View.GONE);
                }

                supportInvalidateOptionsMenu();
                break;
            }
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public ShareEntry getShareEntry(int type) {
        // The type is ignored: each entry is built fresh from the current URL and page title, with
        // no image.
        return new ShareEntryImpl(mWebView.getUrl(), mWebView.getTitle(), null, 1);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setTitle(null);
        // The address bar layout fills the whole custom area of the action bar.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        final View addr = getLayoutInflater().inflate(R.layout.browser_addr, null, false);
        getSupportActionBar().setCustomView(addr, layoutParams);


        // Starts in title mode: Up arrow and custom view shown, plain title hidden.
        resolveTitle(true);

        // The custom view is cast to EditText, so the root of the browser_addr layout must be an
        // EditText. mEditText stays null until here, which is why setTitle checks it.
        mEditText = (EditText) getSupportActionBar().getCustomView();
        mEditText.setOnFocusChangeListener(this);
        mEditText.addTextChangedListener(this);
        mEditText.setOnEditorActionListener(this);
    }

    private void resolveTitle(boolean custom) {
        // The mask covers HOME_AS_UP, SHOW_TITLE and SHOW_CUSTOM, so each call sets all three.
        // Title mode shows the Up arrow and edit mode drops it; the plain title stays off in both
        // because titles are shown in the EditText.
        if (custom) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        } else {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    @Override
    protected String toQRContentString() {
        // The QR content is the page shown now. After onDestroy nulls the WebView, it falls back
        // to mContent, the URL the activity was started with.
        return (mWebView != null ? mWebView.getUrl() : this.mContent);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only non-empty input sent with the search action is handled; other actions and blank
        // text do nothing here.
        String input = mEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(input)) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    boolean isUrl = false;
                    Matcher matcher = Patterns.WEB_URL.matcher(input);
                    if (matcher.matches()) {
                        isUrl = true;
                    }

                    if (!isUrl) {
                        matcher.reset("http://" + input);

                        if (matcher.matches()) {
                            isUrl = true;
                        }
                    }

                    if (isUrl) {
                        mWebView.loadUrl((URLUtil.isNetworkUrl(input) ? input : "http://" + input));
                    } else {
                        // Text that is not a URL goes to a fixed search URL template, with the
                        // query UTF-8 encoded into its wd parameter.
                        String tpl = "http://www.baidu.com/#ie=UTF-8&wd=%s";
                        try {
                            mWebView.loadUrl(String.format(tpl, URLEncoder.encode(input, "UTF-8")));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // Falls back to the encoder that uses the platform default charset;
                            // Java guarantees UTF-8 support, so the first call is not expected to
                            // throw.
                            mWebView.loadUrl(String.format(tpl, URLEncoder.encode(input)));
                        }

                    }

                    hideSoftKeyboard(v);

                    break;
            }
        }

        // Returning false reports the action as not consumed.
        return false;
    }

    private void hideSoftKeyboard(TextView textView) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit rebuilds the menu, so the close group follows whether the bar is empty.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus switches the bar to edit mode: it shows the URL fully selected, so typing
        // replaces it, and the title moves to the hint line.
        if (hasFocus) {

            resolveTitle(false);

            mEditText.setText(mWebView.getUrl());
            Selection.selectAll(mEditText.getText());

            mHint.setVisibility(View.VISIBLE);
            mHint.setText(mWebView.getTitle());

            // BAR_FOCUS has to be set before the menu rebuild, because onCreateOptionsMenu reads
            // it to choose the groups.
            mMyFlags |= BAR_FOCUS;

            supportInvalidateOptionsMenu();
        } else {
            // Losing focus, as when a touch on the page takes it, restores title mode and hides
            // the keyboard.
            resolveTitle(true);
            mEditText.setText(mWebView.getTitle());

            mHint.setVisibility(View.GONE);

            mMyFlags &= ~BAR_FOCUS;
            hideSoftKeyboard(mEditText);

            supportInvalidateOptionsMenu();
        }

    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first; the activity is left only when there is no
        // earlier page.
        if (mWebView != null && mWebView.canGoBack()) {
            WebBackForwardList list = mWebView.copyBackForwardList();

            int index = list.getCurrentIndex();
            // The previous entry's title is written to the bar before goBack, so the bar shows it
            // before onReceivedTitle arrives. The title goes through setTitle, so it may also be
            // stored as the record hint.
            if (index >= 1) {
                WebHistoryItem item = list.getItemAtIndex(index - 1);
                if (item != null) {
                    Log.d(TAG, "previous item is " + item.getTitle());
                    setTitle(item.getTitle());
                }

                mWebView.goBack();

                return;
            }
        }

        // No history left, so the activity closes with its pending exit animation.
        super.onBackPressed();
        pendingActivityAnimation();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void setTitle(CharSequence title) {
        // Titles go into the address bar text rather than the action bar title, which resolveTitle
        // keeps hidden.
        if (mEditText != null) {
            mEditText.setText(title);
        }

        // Each non-empty title is written as "hint" on the record whose id is in EXTRA_ID, 0 if
        // absent. This stops once onUpdateRecord sets TITLE_SETTLE, and it is skipped while
        // HAS_ERROR marks a failed load.
        if (mRecordManager != null && !TextUtils.isEmpty(title) && (mMyFlags & (HAS_ERROR | TITLE_SETTLE)) == 0) {
            ContentValues values = new ContentValues();
            values.put("hint", title.toString());
            final long id = getIntent().getLongExtra(IntentOptions.EXTRA_ID, 0);

            mRecordManager.updateRecord(id, values);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is handled; it opens the gallery of large page images.
        switch (v.getId()){
            case R.id.fnBtn:
                exeJS(null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views below are looked up right after setContentView, so activity_bro_v2 must
        // contain the progress bar, WebView and hint.
        setContentView(R.layout.activity_bro_v2);

        mProgressBar = findViewById(R.id.content_loading);
        mWebView = findViewById(R.id.webview);
        mHint = findViewById(R.id.addr_hint);

        // The floating button is wired only on API 19 and up, so mFab stays null on older devices;
        // animateFabInOut checks for this.
        if(UIUtils.hasKitkat()) {
            mFab = findViewById(R.id.fnBtn);
            mFab.setOnClickListener(this);
        }

        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the image scans run through evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);

        // Exposes MyJavaScriptInterface to page scripts under the name HtmlViewer.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");

        // Version used when the package lookup throws.
        String version = "1.0.0";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String ua = settings.getUserAgentString();
        // An app tag and the version name are appended to the WebView's default user agent, so
        // servers see the stock agent plus this suffix.
        final String newUa = ua + " SuperBarcode/" + version;
        settings.setUserAgentString(newUa);
        // App cache files go into a "webview" directory obtained from
        // NetworkUtils.getDiskCacheDir.
        final File dir = NetworkUtils.getDiskCacheDir(this, "webview");
        settings.setAppCachePath(dir.getAbsolutePath());
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.requestFocusFromTouch();
        mWebView.requestFocus(View.FOCUS_DOWN);

        // Hides the fab on DIR_UP and shows it again on DIR_DOWN
        final ScrollDelegator delegator = new ScrollDelegator(new ScrollDelegator.OnScrollStateChangeListener() {
            @Override
            public void onScrollStateChange(int direction) {
                Log.d(TAG, "scroll direction is " + direction);
                if (direction == ScrollDelegator.DIR_UP) {
                    animateFabInOut(false);
                } else if (direction == ScrollDelegator.DIR_DOWN) {
                    animateFabInOut(true);
                }
            }
        });

        // The listener always returns false, so the WebView still gets every event for scrolling
        // and clicks.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch events reach the scroll delegator only on API 19 and up, where the
                // floating button exists.
                if(UIUtils.hasKitkat()) {
                    delegator.onTouchEvent(event);
                }

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Touching the page takes focus from the address bar, which fires
                        // onFocusChange(false) and returns the bar to title mode.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }

                        // Replacing the pending message on each down and up makes the image check
                        // run once, SEND_MESSAGE_DELAY after the last one.
                        mHandler.removeMessages(MESSAGE_NOTIFY_SCROLL);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_SCROLL, SEND_MESSAGE_DELAY);
                        break;
                }

                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Every page title goes through the overridden setTitle, into the address bar and
                // possibly into the record hint.
                setTitle(title);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                final AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this, R.style.AppThemeDialog);
                builder.setMessage("Allow " + origin + " to access your location?");

                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button grants and the negative denies. The last argument is
                        // false, so the choice is not kept and the origin is asked again on its
                        // next request.
                        callback.invoke(origin, which == AlertDialog.BUTTON_POSITIVE, false);
                    }
                };

                builder.setPositiveButton(android.R.string.ok, clickListener);
                builder.setNegativeButton(R.string.action_cancel, clickListener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing the dialog without a button counts as a denial, so every way of
                        // closing answers the callback.
                        callback.invoke(origin, false, false);
                    }
                });
                builder.show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress goes to updateProgress, which shows or hides the bar.
                updateProgress(newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new load clears HAS_ERROR, and the menu rebuild turns sharing back on.
                mMyFlags &= ~HAS_ERROR;
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if(UIUtils.hasKitkat()) {
                    // After each finished load, the page is scanned for images to decide whether
                    // the floating button shows.
                    exeJSConfirmingImage();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error sets HAS_ERROR, which turns sharing off and stops title storing
                // until the next page start.
                mMyFlags |= HAS_ERROR;
                supportInvalidateOptionsMenu();
            }

        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
                // Off Wi-Fi, the user must confirm before the download starts; on Wi-Fi it starts
                // at once.
                if (!ConnectivityUtils.isWifi(getApplicationContext())) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this, R.style.AppThemeDialog);
                    builder.setMessage(R.string.msg_wifi_network);

                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button downloads; cancel just closes the dialog.
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                download(url, contentDisposition, mimetype);
                            }
                        }
                    };

                    builder.setPositiveButton(R.string.action_download_nowifi, clickListener);
                    builder.setNegativeButton(R.string.action_cancel, clickListener);
                    builder.show();
                } else {
                    download(url, contentDisposition, mimetype);
                }
            }
        });

        // Clears the WebView cache, disk files included, each time the activity is created and
        // before the first load below.
        mWebView.clearCache(true);

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits, plain or inside a link, offer QR decoding, with the image URL
                // taken from the hit's extra. Other hit types do nothing.
                WebView webview = (WebView) v;

                final WebView.HitTestResult result = webview.getHitTestResult();
                if (result != null) {
                    switch (result.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            String imageUrl = result.getExtra();
                            Log.d(TAG, "hint test type=" + result.getType() + "===>" + imageUrl);
                            doQRScan(imageUrl);
                            break;
                    }


                }
                // Returning true consumes every long press, on images or not, so the WebView's own
                // long-press handling does not run.
                return true;
            }
        });

        // The touch listener that posts here is set earlier. That works because touch events
        // arrive only after onCreate has returned and the view is shown.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_NOTIFY_SCROLL:
                        // Looks again for images that may have loaded while the user scrolled.
                        // HAS_IMAGES is only ever set, so once a scan finds images this check
                        // stops for good.
                        if ((mMyFlags & HAS_IMAGES) == 0) {
                            exeJSConfirmingImage();
                        }
                        break;
                }

                super.handleMessage(msg);
            }
        };

        final Intent data = getIntent();
        // mIntentUri is assigned inside the condition, and the loaded URL is also kept in mContent
        // for toQRContentString.
        if (data != null && (mIntentUri = data.getStringExtra(IntentOptions.EXTRA_URL)) != null) {
            mWebView.loadUrl(mIntentUri);
            mContent = mIntentUri;
        } else {
            setErrorText();
        }
    }

    private void gallery(String urls) {
        if (!TextUtils.isEmpty(urls)) {
            // The image list is comma-joined. Each entry is an image's resolved src, already a
            // valid URL, so it is taken as it is. An empty result opens no gallery.
            final ArrayList<String> list = new ArrayList<>(Arrays.asList(urls.split(",")));
            GalleryDialogFragment.showGallery(getSupportFragmentManager(), list);
        }
    }

    @TargetApi(19)
    private void exeJS(String currentUrl) {
        mWebView.evaluateJavascript(JS_FIND_ALL_IMAGES, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The raw JSON value is logged before its quotes are stripped.
                Log.d(TAG, "upon javascript value: " + value);
                gallery(trimQuotes(value));
            }
        });
    }

    /**
     * Removes one leading and one trailing double quote, each only if present. The JSON result
     * "\"a.png,b.png\"" becomes a.png,b.png, and the empty result "\"\"" becomes an empty string.
     * Escapes inside the text are left as they are.
     */
    private static String trimQuotes(String value) {
        if(value.startsWith("\"")) {
            value = value.substring(1);
        }
        if(value.endsWith("\"")){
            value = value.substring(0, value.length()-1);
        }
        return value;
    }

    @TargetApi(19)
    private void exeJSConfirmingImage() {
        if(mWebView != null) {
            mWebView.evaluateJavascript(JS_FIND_ALL_IMAGES, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // Any non-empty result counts as having images; the result sets the floating
                    // button's visibility and can set HAS_IMAGES.
                    boolean hasAnyImages = !TextUtils.isEmpty(trimQuotes(value));
                    resolveVisibilityOfFab(hasAnyImages);
                }
            });
        }
    }

    private void testHintInsert() {
        new Thread() {
            @Override
            public void run() {
                int count = TransContract.Record.updateRecordHint(getApplicationContext(), 1, "this is an test title");
                Log.d(TAG, "insert complete=" + count);
            }
        }.start();
    }

    @Override
    public void onUpdateRecord() {
        // Once this runs, TITLE_SETTLE keeps setTitle from writing later titles to the record.
        mMyFlags |= TITLE_SETTLE;
    }

    private void doQRScan(final String imageUrl) {
        // The URL is stored in a field for DecodeAsyncTask, which reads it in the background.
        mTmpImageUrl = imageUrl;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
        final MenuAdapter adapter = new MenuAdapter();
        // The adapter is both the list data and the click listener, so tapping its one item calls
        // reallyDoQRScan.
        builder.setAdapter(adapter, adapter);
        builder.create().show();
    }

    private void reallyDoQRScan() {
        // A cancelled AsyncTask does not reach onPostExecute, so only the latest decode opens a
        // result or shows a toast.
        if (mTask != null) {
            mTask.cancel(true);
        }

        mTask = new DecodeAsyncTask(getApplicationContext());
        // Runs with no parameters; the task reads mTmpImageUrl instead.
        mTask.execute();
    }


    /**
     * One-entry list for the long-press dialog, holding the QR parse action.
     */
    private class MenuAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
        private String[] mElements = new String[]{
                getString(R.string.action_parse_qr_menu)
        };

        @Override
        public int getCount() {
            return mElements.length;
        }

        @Override
        public Object getItem(int position) {
            return mElements[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View child;
            // Recycled rows are reused; new rows inflate menu_item, whose root must be a TextView
            // for the cast below.
            if (convertView != null) {
                child = convertView;
            } else {
                child = getLayoutInflater().inflate(R.layout.menu_item, parent, false);
            }
            TextView textChild = (TextView) child;
            textChild.setText(mElements[position]);
            return child;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The position is ignored because there is only one entry; each tap starts the decode
            // and closes the dialog.
            reallyDoQRScan();
            dialog.dismiss();
        }
    }

    private class DecodeAsyncTask extends AbstractDecodeAsyncTask {
        public DecodeAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            boolean ret = false;
            try {
                Uri localFile = IOUtilities.localize(getApplicationContext(), mTmpImageUrl);
                ret = doParsing(localFile);
            } catch (LocalizeException e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.action_loading));
        }

        @Override
        protected void onPostExecute(Boolean complete) {
            super.onPostExecute(complete);

            // Once the activity is destroyed, all UI work is skipped, including clearing mTask.
            if (!isDestroyed()) {
                LoadingDialogFragment.hideDialog(getSupportFragmentManager());

                // A decoded record opens the result screen with its content and type; with no
                // record, a toast picks its message from the boolean result.
                if (mRecord != null) {
                    //we just toggle to the result activity and that's all
                    CaptureUtils.startResultActivity(BrowserActivity.this, mRecord.getContent(), mRecord.getType());
                } else {
                    int msgId = complete ? R.string.msg_scan_gallery_complete : R.string.msg_scan_gallery_failure;
                    Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_LONG).show();
                }

                mTask = null;
            }
        }
    }

    /**
     * Fetches the poster image off the main thread, then shares the page with it as a thumbnail;
     * the flag and scene come from the share click.
     */
    private class ShareAsyncTask extends AsyncTask<String, Integer, Bitmap> {

        private int mFlag;
        private int mScene;
        public ShareAsyncTask(int flag, int scene) {
            this.mFlag = flag;
            this.mScene = scene;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.action_loading));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            LoadingDialogFragment.hideDialog(getSupportFragmentManager());
            // A null bitmap means the thumbnail could not be fetched; the share then goes on
            // without it, as for a page with no large images.
            if (!isDestroyed() && bitmap != null) {
                // The share entry supplies the text and description passed along with the bitmap.
                ShareEntry entry = getShareEntry(mFlag);
                WXUtils.shareUrl(mWXApi,
                        entry.getText(),
                        entry.getDescription(),
                        bitmap, mScene);

            } else if (!isDestroyed()) {
                // With no bitmap, the parent's share handling runs, the same as when no image was
                // found.
                BrowserActivity.super.onShareItemClick(mFlag);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];

            Bitmap bitmap = null;
            try {
                // The URL is passed with the thumbnail width dimension. A StreamizeException
                // leaves the bitmap null, which sends onPostExecute to the fallback share.
                bitmap = IOUtilities.streamize(url, getResources().getDimensionPixelSize(R.dimen.qr_contact_photo_width));
            } catch (StreamizeException e) {
                //do nothing here
            }

            return bitmap;
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only logs; no items are added to the menu.
        Log.d(TAG, "contextmenu is activated by webview");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both background tasks are cancelled, so their onPostExecute does not run against the
        // destroyed activity.
        if (mTask != null) {
            mTask.cancel(true);
        }

        if (mShareTask != null) {
            mShareTask.cancel(true);
        }

        // mWebView is destroyed to release its page, and nulled so that the null checks in
        // shareUrl and exeJSConfirmingImage skip late JavaScript calls.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void download(String url, String contentDisposition, String mimetype) {
        // The file name is guessed from the URL, the Content-Disposition header and the MIME type.
        final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // The download goes to ActivityUtils.downloadFile; the id it returns is only logged.
        long id = ActivityUtils.downloadFile(this, url, fileName, null);
        Log.d(TAG, "Start to download file " + url + ", id is " + id);
    }

    class MyJavaScriptInterface {
        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            Log.d(TAG, html);
        }
    }

    private void setErrorText() {
        //todo in detail error situation
    }

    /**
     * The button shows only when the latest scan found images. GONE also stops animateFabInOut,
     * which acts only on a visible button.
     */
    private void resolveVisibilityOfFab(boolean hasImage) {
        mFab.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        if((mMyFlags & HAS_IMAGES) == 0 && hasImage) {
            mMyFlags |= HAS_IMAGES;
        }
    }

    /**
     * Plays drop-in or drop-out on scroll. The view stays VISIBLE throughout, and FAB_HIDDEN
     * records which state it was last animated into.
     */
    private void animateFabInOut(boolean in) {
        if(mFab != null && mFab.getVisibility() == View.VISIBLE) {
            // An animation starts only when the requested state differs. For example, in=false
            // while shown plays dropout and sets FAB_HIDDEN.
            boolean fabShown = (mMyFlags & FAB_HIDDEN) == 0;

            if(in != fabShown) {
                AnimatorSet animator;
                if(in) {
                    // The inflated animator resources must be animator sets, given the cast.
                    animator = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.dropin);
                    mMyFlags&= ~FAB_HIDDEN;
                } else {
                    animator = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.dropout);
                    mMyFlags|= FAB_HIDDEN;
                }
                // An inflated animator has no target, so the button is set before start.
                animator.setTarget(mFab);
                animator.start();
            }
        }
    }
}
