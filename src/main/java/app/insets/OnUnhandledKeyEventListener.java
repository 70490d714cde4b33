/*
 * A single-method interface, so a lambda can serve as the listener.
 */
package app.insets;

import android.view.KeyEvent;
import android.view.View;

/**
 * Callback that gets a key event no view handled; returns true when it handles it.
 */
public interface OnUnhandledKeyEventListener {

    boolean onUnhandledKeyEvent(View v, KeyEvent event);
}
