/*
 * Tests the text result screen for plain text (type 0), phone (type 2), email (type 4) and Wi-Fi
 * (type 5) records, each opened from the intent that CaptureUtils.startResultActivity builds.
 * resultIntent is also used by the contact and link screen tests. The helpers read the title view,
 * the clipboard, the wrapped chooser intent and the loading dialog fragment. The Wi-Fi tests fake
 * the current connection on the shadow WifiManager, then poll the main looper until a toast shows
 * the outcome. After that they inspect the stored network configuration.
 */
package com.br.syderix;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.br.syderix.util.UriBarcodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text result screen for text, phone, email and Wi-Fi records, started with the intent that
 * CaptureUtils.startResultActivity sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TextableActivityTest {

    /**
     * A WPA record for the network "home" with the key "secret"; the Wi-Fi tests check the title
     * and the stored configuration against these values.
     */
    private static final String WIFI = "WIFI:T:WPA;S:home;P:secret;;";

    /** The intent CaptureUtils.startResultActivity sends from a screen (id -1: no stored record). */
    static Intent resultIntent(String content, int type, long id) {
        // A throwaway started activity to call from; Robolectric records the intent it would start
        // instead of launching the screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureUtils.startResultActivity(from, content, type, id);
        // Takes that recorded intent off the queue, so callers get exactly the intent the app
        // would send for this content and type.
        return shadowOf(from).getNextStartedActivity();
    }

    private static TextableActivity open(String content, int type) {
        TextableActivity a = Robolectric.buildActivity(TextableActivity.class,
                resultIntent(content, type, -1L)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    private static Button button(Activity a, int id) {
        return (Button) a.findViewById(id);
    }

    private static String clip(Context c) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip, which is what the copy button just
        // placed there.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Intent chooserTarget(Activity a) {
        // Takes one started intent off the queue, so each call consumes the next intent in the
        // order the screen sent them.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the wrapped target intent, which carries the real action and extras.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void textIsShownAndCopied() {
        TextableActivity a = open("hello world", 0);
        assertEquals("hello world", title(a));
        // Copy places the shown text on the clipboard and confirms with a toast.
        button(a, R.id.action_copy).performClick();
        assertEquals("hello world", clip(a));
        assertEquals(a.getString(R.string.msg_action_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneIsShownCalledAndAddedToContacts() {
        // Registers a contacts provider so the screen's number lookup has one to query; with no
        // matching contact the add-contact button stays visible.
        TestSupport.registerContacts();
        TextableActivity a = open("tel:+8613800000000", 2);
        // The title shows the number without its "tel:" prefix.
        assertEquals("+8613800000000", title(a));
        assertEquals(View.VISIBLE, button(a, R.id.action_add_contact).getVisibility());

        button(a, R.id.action_call).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+8613800000000", call.getDataString());

        button(a, R.id.action_add_contact).performClick();
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // A new contact is added through ACTION_INSERT on the raw contacts type, with the number
        // in the PHONE extra.
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("+8613800000000", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void knownNumberShowsCallWithTheContactsName() throws Exception {
        TestSupport.registerContacts();
        // Stores the number with spaces and dashes; the test expects it to match the scanned
        // "+8613800000000" anyway.
        TestSupport.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "Alice", "+86 138-0000-0000");
        final TextableActivity a = open("tel:+8613800000000", 2);
        final String expected = a.getString(R.string.action_call_somebody, "Alice");
        // The call button is relabelled with the contact's name only after the lookup ends, so
        // this polls for up to ten seconds rather than checking once.
        TestSupport.waitUntil(() -> expected.equals(button(a, R.id.action_call).getText().toString()));
        // A number that is already a contact hides the add-contact button.
        assertEquals(View.GONE, button(a, R.id.action_add_contact).getVisibility());
    }

    @Test
    public void emailShowsRecipientSendsAndPreviews() {
        TextableActivity a = open("MATMSG:TO:bob@example.com;SUB:Hello;BODY:See you;;", 4);
        assertEquals("bob@example.com", title(a));
        // A message with a subject opens the email client at once, and again on "send".
        chooserTarget(a);
        // On the email screen the action_call button sends the message.
        button(a, R.id.action_call).performClick();
        // This is the second chooser, after the one opened on start, and it carries the address,
        // subject and body.
        Intent email = chooserTarget(a);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"bob@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", email.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the title of a message with a subject opens a preview dialog with the to,
        // subject and text fields filled in.
        a.findViewById(R.id.title).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals("bob@example.com", ((TextView) preview.findViewById(R.id.to)).getText().toString());
        assertEquals("Hello", ((TextView) preview.findViewById(R.id.subject)).getText().toString());
        assertEquals("See you", ((TextView) preview.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void emailWithOnlyAnAddressWaitsForSendAndHasNoPreview() {
        TextableActivity a = open("mailto:bob@example.com", 4);
        assertEquals("bob@example.com", title(a));
        // A bare mailto address opens nothing on start, unlike a message with a subject.
        assertNull(shadowOf(a).getNextStartedActivity());
        // No click listener on the title means there is no preview for an address alone.
        assertFalse(a.findViewById(R.id.title).hasOnClickListeners());
        button(a, R.id.action_call).performClick();
        Intent email = chooserTarget(a);
        assertArrayEquals(new String[]{"bob@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // With no subject in the source, the send intent has no subject extra at all.
        assertFalse(email.hasExtra(Intent.EXTRA_SUBJECT));
    }

    private static Object loading(TextableActivity a) {
        // Runs pending fragment transactions first, so a dialog shown or dismissed just before is
        // reflected in the list.
        a.getSupportFragmentManager().executePendingTransactions();
        for (Object f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoadingDialogFragment) {
                return f;
            }
        }
        // Null means no loading dialog fragment is attached, which the Wi-Fi tests expect once the
        // attempt has ended.
        return null;
    }

    private static WifiManager wifi(Context c) {
        // Goes through the application context, so the helpers and the assertions read the same
        // manager.
        return (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The connection info then reports the SSID in quotes, as the phone does. */
    private static void connectedTo(Context c, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The shadow adds quotes around the SSID, so "home" reads back as "\"home\"", and the
        // screen must compare against the quoted form.
        assertEquals("\"" + ssid + "\"", info.getSSID());
        // A COMPLETED supplicant state makes the faked connection read as established.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi(c)).setConnectionInfo(info);
    }

    private static WifiConfiguration configured(Context c, String quotedSsid) {
        WifiConfiguration found = null;
        for (WifiConfiguration conf : wifi(c).getConfiguredNetworks()) {
            // Stored SSIDs are quoted, so callers pass the name already in quotes.
            if (quotedSsid.equals(conf.SSID)) {
                // Fails if two stored networks share the SSID, which catches a connect that adds a
                // duplicate instead of reusing one.
                assertNull("one network per SSID", found);
                found = conf;
            }
        }
        // Null if no stored network has that SSID.
        return found;
    }

    @Test
    public void wifiConnects() throws Exception {
        final TextableActivity a = open(WIFI, 5);
        assertEquals("home", title(a));
        // The fake connection is set before the click, so the screen's first check already sees
        // the target network.
        connectedTo(a, "home");
        button(a, R.id.action_call).performClick();
        final String connected = a.getString(R.string.msg_connected_wifi, "home");
        // The connect runs in the background and reports by toast, so the test polls for the
        // success message.
        TestSupport.waitUntil(() -> connected.equals(ShadowToast.getTextOfLatestToast()));

        WifiConfiguration conf = configured(a, "\"home\"");
        // A WPA key is stored in quotes, with WPA_PSK key management.
        assertEquals("\"secret\"", conf.preSharedKey);
        assertTrue(conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowOf(wifi(a)).isNetworkEnabled(conf.networkId));
        // After a success the button offers to reconnect.
        assertEquals(a.getString(R.string.action_wifi_reconnect), button(a, R.id.action_call).getText().toString());
        assertNull(loading(a));
    }

    @Test
    public void wifiFailsAfterTheRetries() throws Exception {
        TextableActivity a = open(WIFI, 5);
        // Connected to a different network, so every check of the current SSID fails and each
        // attempt runs out.
        connectedTo(a, "other");
        button(a, R.id.action_call).performClick();
        String failed = a.getString(R.string.msg_connect_fail, "home");
        // Four attempts (the first and three retries) each poll for about 3 s.
        long end = System.currentTimeMillis() + 40000;
        // Stops as soon as any toast shows or after 40 s, well beyond four attempts of about 3 s
        // each.
        while (System.currentTimeMillis() < end && ShadowToast.shownToastCount() == 0) {
            ShadowLooper.idleMainLooper();
            // moves the clock on to the retry delays that RetryPolicy posts
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Exactly one toast, the final failure message, so the retries themselves show none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The four attempts leave only one stored network, so each retry reuses the network the
        // first attempt added.
        assertEquals(1, wifi(a).getConfiguredNetworks().size());
        assertNull(loading(a));
    }

    /** An existing network of the same name is updated, a WEP hex key stays unquoted. */
    @Test
    public void wifiUpdatesAKnownNetworkWithAWepKey() throws Exception {
        WifiManager wm = wifi(RuntimeEnvironment.getApplication());
        WifiConfiguration old = new WifiConfiguration();
        old.SSID = "\"cafe\"";
        // A network named "cafe" is stored before the scan; its id shows whether the connect
        // updates it or adds another.
        int id = wm.addNetwork(old);
        final TextableActivity a = open("WIFI:T:WEP;S:cafe;P:0123456789;;", 5);
        connectedTo(a, "cafe");
        button(a, R.id.action_call).performClick();
        final String connected = a.getString(R.string.msg_connected_wifi, "cafe");
        TestSupport.waitUntil(() -> connected.equals(ShadowToast.getTextOfLatestToast()));

        WifiConfiguration conf = configured(a, "\"cafe\"");
        // The same network id proves the existing entry was updated in place.
        assertEquals(id, conf.networkId);
        // Ten hex digits stay unquoted in wepKeys[0], unlike the quoted WPA key above.
        assertEquals("0123456789", conf.wepKeys[0]);
        // WEP uses key management NONE.
        assertTrue(conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void wifiCopyUsesTheBarcodeUri() {
        TextableActivity a = open(WIFI, 5);
        button(a, R.id.action_copy).performClick();
        // For Wi-Fi, copy places the barcode URI for type 5 on the clipboard rather than the raw
        // record text.
        assertEquals(UriBarcodeUtils.toBarcodeUri(5, WIFI), clip(a));
    }
}
