package app.insets;

import android.view.ContentInfo;
import android.view.OnReceiveContentListener;
import android.view.View;

import java.util.Objects;

/**
 * Bridges the platform content-receive callback to the app's content receiver.
 *
 * <p>Returns the original platform payload when the receiver hands back the same wrapper.
 */
public final class ReceiveContentAdapter implements OnReceiveContentListener {
    /**
     * Receives the wrapped payloads built in onReceiveContent.
     */
    public final ContentReceiver listener;

    public ReceiveContentAdapter(ContentReceiver listener) {
        this.listener = listener;
    }

    @Override
    public ContentInfo onReceiveContent(View view, ContentInfo payload) {
        // Wraps the platform payload so the receiver works with the app's own payload type.
        ContentPayload wrapped = new ContentPayload(new support.DelegateHolder(payload));
        ContentPayload result = ((receivers.DefaultContentReceiver) listener).onReceiveContent(view, wrapped);
        // A null result tells the platform that all content was handled.
        if (result == null) {
            return null;
        } else if (result == wrapped) {
            return payload;
        }
        // A replacement payload must unwrap to a non-null platform object, or this throws
        // NullPointerException.
        return (ContentInfo) Objects.requireNonNull(result.compat.unwrap());
    }
}
