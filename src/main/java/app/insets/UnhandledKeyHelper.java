/*
 * Routes a key event that no one handled to listener lists stored as view tags, searching a tree
 * of recorded views depth first.
 */
package app.insets;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrono.privline.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;

public final class UnhandledKeyHelper {

    public static final ArrayList<WeakReference<View>> EMPTY_LISTENERS = new ArrayList<>();
    public WeakHashMap<View, Boolean> keyedViews = null;
    public SparseArray<WeakReference<View>> tagListeners = null;
    public WeakReference<View> focusedView = null;

    /**
     * Listeners run from the end of the tag's list back to the start, and the first one that
     * returns true stops the loop; with no tag list, or no listener taking the event, the result
     * is false.
     */
    public static boolean dispatchUnhandledKey(View v, KeyEvent event) {
        ArrayList<OnUnhandledKeyEventListener> listeners =
                (ArrayList<OnUnhandledKeyEventListener>) v.getTag(R.id.tag_unhandled_key_listeners);
        if (listeners != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                // A null entry in the list throws NullPointerException here rather than being
                // skipped.
                Objects.requireNonNull(listeners.get(i));
                if (listeners.get(i).onUnhandledKeyEvent(v, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only views recorded in keyedViews are visited; a null map means nothing is visited. Children
     * are tried last to first before the view itself is dispatched; the view whose listener handles
     * the event is returned.
     */
    public final View findDispatchTarget(View view, KeyEvent event) {
        if (keyedViews != null && keyedViews.containsKey(view)) {
            if (view instanceof ViewGroup) {
                final ViewGroup parent = (ViewGroup) view;
                // Later children are tried first: with children A then B, B's subtree gets the
                // event before A's.
                for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                    final View child = parent.getChildAt(i);
                    final View target = findDispatchTarget(child, event);
                    if (target != null) {
                        return target;
                    }
                }
            }
            // Reached only when no child took the event, so the view's own listeners get the last
            // try.
            return dispatchUnhandledKey(view, event) ? view : null;
        } else {
            return null;
        }
    }
}
