/*
 * Submits the server form from the keyboard: Enter switches the choice to the typed URL and fires
 * the start button's click listener.
 */
package app.meeting;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

/**
 * Enter in the server URL field checks "other" and presses the start button.
 */
public final class EnterKeyListener implements View.OnKeyListener {
    private final RadioButton otherOption;
    private final Button button;

    public EnterKeyListener(RadioButton otherOption, Button button) {
        this.otherOption = otherOption;
        this.button = button;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key-down half acts, so one press gives one click. Key-up and all other keys
        // return false and go on to the field.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            otherOption.setChecked(true);
            button.performClick();
            return true;
        }
        return false;
    }
}
