/*
 * Shows the activation screen, a vertical form for a server url and an activation key, built in
 * code. onCreate reads the stored url and key from the shared SecureStore. With forceEntry on or
 * no stored url it fills in the form, preferring one-shot pending values and clearing them;
 * otherwise it shows only a retry button. Either way the button gets an ActivationClickListener,
 * and when a url is stored and entry is not forced the button is clicked at once. lookupDomain
 * runs a DomainLookupTask on a separate thread and blocks until it finishes.
 */
package com.valrono.privline;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.meeting.ActivationClickListener;
import app.meeting.EnterKeyListener;
import app.meeting.SecureStore;

import java.util.concurrent.atomic.AtomicInteger;

public class PrivlineCheckDomain extends AppCompatActivity {
    /**
     * When true, the form is shown even if a server url is stored, and the automatic click at the
     * end of onCreate is skipped.
     */
    public static boolean forceEntry = false;

    // The activated server and key, read by the main screen and the push service.
    public static String serverUrl = null;
    public static String activationKey = null;

    public static SecureStore secureStore;//store for saved credentials

    // Values to prefill the form with on the next start; cleared once used.
    public static String pendingServerUrl = null;
    public static String pendingActivationKey = null;
    public static String pendingSecretE = null;
    public static String pendingSecretF = null;

    

    public boolean pendingReset = false;

    public boolean pendingCheck = false;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PrivlineCheckDomain","onCreate");
        
        // hide the action bar
        getSupportActionBar().hide();

        // Created only by the first onCreate; later instances reuse the same static store.
        if (secureStore == null) {
            secureStore = new SecureStore(this);
        }


        //create ui for activation

        TextView textviewUrl = new TextView(this);
        RadioGroup radioGroupServer = new RadioGroup(this);
        RadioButton radioButtonOption1 = new RadioButton(this);
        RadioButton radioButtonOption2 = new RadioButton(this);
        EditText edittextUrl = new EditText(this);
        TextView textviewActivationKey = new TextView(this);
        EditText edittextActivationKey = new EditText(this);
        Button buttonStart = new Button(this);
        TextView statusRegister = new TextView(this);


        // Every view is built in code and stacked top to bottom in this one layout, in the order
        // it is added below.
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParamsTextviewURL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(textviewUrl,layoutParamsTextviewURL);

        LinearLayout.LayoutParams layoutParamsRadioGroup = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(radioGroupServer, layoutParamsRadioGroup);

        LinearLayout.LayoutParams layoutParamsEdittextUrl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(edittextUrl,layoutParamsEdittextUrl);

        LinearLayout.LayoutParams layoutParamsTextviewActivationKey = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(textviewActivationKey,layoutParamsTextviewActivationKey);

        LinearLayout.LayoutParams layoutParamsEdittextActivationKey = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(edittextActivationKey,layoutParamsEdittextActivationKey);

        LinearLayout.LayoutParams layoutParamsButtonStart = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(buttonStart,layoutParamsButtonStart);

        LinearLayout.LayoutParams layoutParamsStatusReg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(statusRegister,layoutParamsStatusReg);

        setContentView(layout);

        String storedServerUrl = SecureStore.readSecret("serverurl");
        
        String storedActivationKey = SecureStore.readSecret("activationkey");

        // The form is filled in only when entry is forced or the stored url is empty; otherwise
        // labels and radio group stay empty and the button reads "retry".
        boolean showDetails = (forceEntry) || (storedServerUrl.equals(""));

        
        if (showDetails) {
            textviewUrl.setText("please enter the examplechat server url:");
            radioButtonOption1.setText("https://www.examplechat.example");
            radioButtonOption1.setChecked(true);
            // Explicit ids let the radio group report which option is checked; id 2 for "other" is
            // the same value passed to PresetRadioClickListener below.
            radioButtonOption1.setId(1);

            radioGroupServer.addView(radioButtonOption1);

            radioButtonOption2.setText("other:");
            radioButtonOption2.setChecked(false);
            radioButtonOption2.setId(2);
            radioGroupServer.addView(radioButtonOption2);

            edittextUrl.setSingleLine();

            // Use a pending server url if one was set, and clear it so it is not reused.
            if (pendingServerUrl != null) {
                edittextUrl.setText(pendingServerUrl, TextView.BufferType.EDITABLE);
                // Automatically select "other" button
                pendingServerUrl = null;
                radioButtonOption1.setChecked(false);
                radioButtonOption2.setChecked(true);
            } else if (!storedServerUrl.equals("")) {
                // Without a pending url, a stored url also goes into the "other" field, with
                // "other" checked.
                radioButtonOption1.setChecked(false);
                radioButtonOption2.setChecked(true);
                edittextUrl.setText(storedServerUrl, TextView.BufferType.EDITABLE);
            }

            edittextUrl.setOnClickListener(new PresetRadioClickListener(this, radioButtonOption2, 2));

            edittextUrl.setOnKeyListener(new EnterKeyListener(radioButtonOption2, buttonStart));

            textviewActivationKey.setText("please enter the examplechat server activation key:");

            edittextActivationKey.setSingleLine();

            if (!storedActivationKey.equals("")) {
                edittextActivationKey.setText(storedActivationKey, TextView.BufferType.EDITABLE);
            }

            // This runs after the stored key is filled in, so a pending key overrides it: stored
            // "a" and pending "b" leaves "b" in the field.
            if (pendingActivationKey != null) {
                edittextActivationKey.setText(pendingActivationKey, TextView.BufferType.EDITABLE);
                pendingActivationKey = null;
            }

            buttonStart.setText("enter");

            statusRegister.setText("");

        } else {
            buttonStart.setText("retry");
        }

        // The listener is attached in both modes and receives the stored values as well as the
        // widgets, including those left empty on the retry screen.
        buttonStart.setOnClickListener(
                new ActivationClickListener(this, storedServerUrl, radioGroupServer, radioButtonOption1, edittextUrl, radioButtonOption2, storedActivationKey, edittextActivationKey, statusRegister));

        // If server URL already stored, trigger activation automatically
        if ((!forceEntry) && (!storedServerUrl.equals(""))) {
            // This condition is exactly the negation of showDetails, so the automatic click
            // happens only on the retry screen, with the stored values already passed to the
            // listener.
            buttonStart.performClick();
        }

    }




    

    //runs the domain check on a worker thread and waits for its result
    public final int lookupDomain(String domain) throws InterruptedException {
        // The AtomicInteger carries the task's result back from the worker; if the task never sets
        // it, 0 is returned.
        AtomicInteger result = new AtomicInteger();

        Thread thread = new Thread(new DomainLookupTask(this,domain,result,1));
        thread.start();
        // join blocks the caller until the task ends, so the value is read only after the worker
        // has finished; an interrupt while waiting ends the call with InterruptedException.
        thread.join();

        return result.get();
    }
}
