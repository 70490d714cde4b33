/*
 * Handles the start tap on the server setup screen. It takes the URL and activation key from the
 * form, or the stored values on the retry form, normalizes the URL and resolves its host through
 * the activity's lookupDomain. On success it saves both values through SecureStore, keeps the URL
 * in the UserPreferences file, sets the static fields of PrivlineCheckDomain and replaces the
 * screen with PrivlineMainActivity. On failure it writes the reason into statusRegister.
 */
package app.meeting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrono.privline.PrivlineCheckDomain;
import com.valrono.privline.PrivlineMainActivity;

/**
 * The start button of PrivlineCheckDomain: checks the host of the chosen server URL, then stores
 * URL and key and opens the main screen. Otherwise the reason goes to the status line.
 */
public final class ActivationClickListener implements View.OnClickListener {
    private final PrivlineCheckDomain activity;
    private final String storedServerUrl;
    private final RadioGroup radioGroupServer;
    private final RadioButton presetOption;
    private final EditText edittextUrl;
    private final RadioButton otherOption;
    private final String storedActivationKey;
    private final EditText edittextActivationKey;
    private final TextView statusRegister;

    public ActivationClickListener(PrivlineCheckDomain activity, String storedServerUrl, RadioGroup radioGroupServer,
            RadioButton presetOption, EditText edittextUrl, RadioButton otherOption, String storedActivationKey,
            EditText edittextActivationKey, TextView statusRegister) {
        this.activity = activity;
        this.storedServerUrl = storedServerUrl;
        this.radioGroupServer = radioGroupServer;
        this.presetOption = presetOption;
        this.edittextUrl = edittextUrl;
        this.otherOption = otherOption;
        this.storedActivationKey = storedActivationKey;
        this.edittextActivationKey = edittextActivationKey;
        this.statusRegister = statusRegister;
    }

    @Override
    public void onClick(View view) {
        // The retry form leaves the radio group empty and uses the stored values.
        boolean retry = radioGroupServer.getChildCount() == 0;
        // With "other" checked the typed URL is used; otherwise the preset button's own label text
        // is taken as the URL.
        String url = retry ? storedServerUrl
                : otherOption.isChecked() ? edittextUrl.getText().toString() : presetOption.getText().toString();
        String key = retry ? storedActivationKey : edittextActivationKey.getText().toString();

        // trim and drop a trailing slash, as ServerSentEventService does when it restores the URL
        url = url.trim();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // A form that holds nothing, only spaces or only "/" ends here, before any lookup.
        if (url.equals("")) {
            statusRegister.setText("please enter a server url");
        } else if (!resolves(Uri.parse(url).getHost())) {
            // Also reached for text without a scheme, such as "host.example", because Uri.parse
            // finds no host in it.
            statusRegister.setText("server " + url + " not found");
        } else {
            // Nothing is stored until the host has resolved, so a failed check leaves the earlier
            // stored values untouched.
            SecureStore.storeSecret("serverurl", url);
            SecureStore.storeSecret("activationkey", key);
            activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                    .putString("serverurl", url).apply();
            PrivlineCheckDomain.serverUrl = url;
            PrivlineCheckDomain.activationKey = key;
            activity.startActivity(new Intent(activity, PrivlineMainActivity.class));
            // finish removes this screen, so Back from the main screen does not return to it.
            activity.finish();
        }
    }

    // A URL without a host, or an interrupted lookup, counts as not found.
    private boolean resolves(String host) {
        try {
            // Only a lookupDomain result of 1 counts as found. The null check keeps a URL without
            // a host from reaching the lookup.
            return host != null && activity.lookupDomain(host) == 1;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
