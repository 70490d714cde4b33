/*
 * Coerces each clip item to text and splices the result over the current selection of an editable
 * TextView; in InsetsTest, ReceiveContentAdapter passes it platform content.
 */
package receivers;

import android.content.ClipData;
import android.text.Editable;
import android.text.Selection;
import android.view.ContentInfo;
import android.view.View;
import android.widget.TextView;

import app.insets.ContentPayload;
import app.insets.ContentReceiver;

/**
 * Inserts received content as text into an editable TextView, as the platform's TextView does.
 */
public final class DefaultContentReceiver implements ContentReceiver {

    /**
     * Returns null when the text went into the view, or the payload itself, unhandled, when the
     * view is not an editable TextView.
     */
    public ContentPayload onReceiveContent(View view, ContentPayload payload) {
        // A TextView that is not editable returns null from getEditableText, so it is treated like
        // a view that is not a TextView.
        Editable editable = view instanceof TextView ? ((TextView) view).getEditableText() : null;
        if (editable == null) {
            return payload;
        }
        // The payload's holder must wrap a platform ContentInfo; the clip comes from that.
        ClipData clip = ((ContentInfo) payload.compat.unwrap()).getClip();
        // The items replace the selection (or go in at the cursor), one line each.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < clip.getItemCount(); i++) {
            // coerceToText also turns URIs and intents into text; an item with a null result is
            // skipped.
            CharSequence itemText = clip.getItemAt(i).coerceToText(view.getContext());
            if (itemText != null) {
                // A newline goes only between items that gave text: items "a", null, "b" give
                // "a\nb".
                text.append(text.length() > 0 ? "\n" : "").append(itemText);
            }
        }
        int selStart = Selection.getSelectionStart(editable);
        int selEnd = Selection.getSelectionEnd(editable);
        // A selection can run backwards, and both ends are -1 when there is none, so the ends are
        // ordered and clamped at 0: selStart 3 and selEnd 1 give 1 to 3, and no selection inserts
        // at the start.
        int start = Math.max(0, Math.min(selStart, selEnd));
        int end = Math.max(0, Math.max(selStart, selEnd));
        // Collapses the selection to its end before the splice.
        Selection.setSelection(editable, end);
        // For "ab" with the cursor at 1 and clip "X": start = end = 1, giving "aXb".
        editable.replace(start, end, text);
        return null;
    }
}
