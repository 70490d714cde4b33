/*
 * Drives the activation form from a launcher start: the typed server URL and key are checked, kept
 * in static fields of PrivlineCheckDomain and in an encrypted preferences file, and the main
 * activity is started on that server. A later start reads them back and activates without input,
 * and changing server from the main activity brings the form back filled in. Each test first
 * resets the statics so a launch behaves like a new process.
 */
package com.valrono.privline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.meeting.SecureStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreStandIn;

// The activation screen and the encrypted credential store, started the way a launcher starts the app.
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    // Resolves without a server; nothing is contacted.
    static final String URL = "http://127.0.0.1:8123";

    /**
     * Clears every static that activation fills, SecureStore's repository included, so a launch
     * must read stored values from disk; files are left alone.
     */
    @Before
    public void newProcess() {
        AndroidKeyStoreStandIn.install();
        SecureStore.repository = null;
        PrivlineCheckDomain.secureStore = null;
        PrivlineCheckDomain.serverUrl = null;
        PrivlineCheckDomain.activationKey = null;
        PrivlineCheckDomain.forceEntry = false;
    }

    /**
     * Resolves the launcher activity from the package manager instead of naming it, so the test
     * starts whatever the manifest marks as the entry point.
     */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The form: 0 url label, 1 options, 2 url field, 3 key label, 4 key field, 5 button, 6 status.
    static <T extends View> T view(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The form is the only child of the content view; its children are addressed by the
        // positions listed above.
        return (T) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static void type(Activity activity, String url, String key) {
        ((EditText) view(activity, 2)).setText(url);
        ((EditText) view(activity, 4)).setText(key);
    }

    static boolean enter(Activity activity) {
        // Returns whether the URL field handled Enter; a handled Enter submits the form.
        return view(activity, 2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static Activity next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails unless the activity just started is the main activity, then builds it with that
        // very intent.
        assertEquals(PrivlineMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PrivlineMainActivity.class, next).setup().get();
    }

    @Test
    public void enterOpensTheMainScreenOnTheTypedServerAndStoresBothEncrypted() throws Exception {
        Activity form = launch();
        assertEquals("enter", ((Button) view(form, 5)).getText().toString());
        // Radio button id 2 is the other-server option; id 1 is checked by default.
        RadioButton other = ((RadioGroup) view(form, 1)).findViewById(2);
        assertFalse(other.isChecked());
        // Spaces and a trailing slash around the URL are dropped: the stored serverUrl is the bare
        // URL.
        type(form, " " + URL + "/ ", "k3y");
        assertTrue(enter(form));

        assertTrue(other.isChecked());
        assertTrue(form.isFinishing());
        assertEquals(URL, PrivlineCheckDomain.serverUrl);
        assertEquals("k3y", PrivlineCheckDomain.activationKey);
        assertEquals(URL, form.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("serverurl", ""));
        Activity main = next(form);
        WebView webView = main.findViewById(R.id.webview);
        // The key reaches the main page as a query parameter.
        assertEquals(URL + "/?key=k3y", shadowOf(webView).getLastLoadedUrl());

        String file = new String(Files.readAllBytes(new File(form.getFilesDir(), "privline.preferences").toPath()));
        assertTrue(file, file.contains("serverurl=") && file.contains("activationkey="));
        // The preferences file holds both entry names but neither the host nor the key in plain
        // text.
        assertFalse(file, file.contains("127.0.0.1") || file.contains("k3y"));
    }

    @Test
    public void anEmptyUrlOrAnUnknownHostStaysOnTheFormWithTheReason() throws Exception {
        Activity form = launch();
        RadioGroup options = view(form, 1);
        options.check(2);
        type(form, " ", "k3y");
        ((Button) view(form, 5)).performClick();
        assertEquals("please enter a server url", ((TextView) view(form, 6)).getText().toString());

        // The .invalid top-level domain is reserved and never resolves, so the host lookup fails
        // without network.
        type(form, "http://nohost.invalid", "k3y");
        ((Button) view(form, 5)).performClick();
        assertEquals("server http://nohost.invalid not found", ((TextView) view(form, 6)).getText().toString());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        // Nothing was stored: readSecret yields an empty string for the absent entry.
        assertEquals("", SecureStore.readSecret("serverurl"));
    }

    @Test
    public void aTapInTheUrlFieldSelectsOther() throws Exception {
        Activity form = launch();
        RadioGroup options = view(form, 1);
        assertEquals(1, options.getCheckedRadioButtonId());
        view(form, 2).performClick();
        assertEquals(2, options.getCheckedRadioButtonId());
    }

    @Test
    public void aLaterStartActivatesByItselfAndChangingServerBringsTheFormBack() throws Exception {
        Activity form = launch();
        // A non-ASCII character checks that the key comes back from storage unchanged.
        type(form, URL, "k3y\u00e9");
        enter(form);
        // Statics are cleared but the stored files stay, as after a process restart.
        newProcess();

        Activity again = launch();
        // With stored credentials the form says retry and finishes by itself, having already
        // restored both values.
        assertEquals("retry", ((Button) view(again, 5)).getText().toString());
        assertTrue(again.isFinishing());
        assertEquals(URL, PrivlineCheckDomain.serverUrl);
        assertEquals("k3y\u00e9", PrivlineCheckDomain.activationKey);

        PrivlineMainActivity main = (PrivlineMainActivity) next(again);
        // Changing server starts the form again; it stays open, shows enter, and is prefilled with
        // the stored URL and key with the other option checked.
        main.changePrivlineServer();
        Intent change = shadowOf(main).getNextStartedActivity();
        Activity back = Robolectric.buildActivity(PrivlineCheckDomain.class, change).setup().get();
        assertFalse(back.isFinishing());
        assertEquals("enter", ((Button) view(back, 5)).getText().toString());
        assertEquals(URL, ((EditText) view(back, 2)).getText().toString());
        assertEquals("k3y\u00e9", ((EditText) view(back, 4)).getText().toString());
        assertEquals(2, ((RadioGroup) view(back, 1)).getCheckedRadioButtonId());
    }
}
