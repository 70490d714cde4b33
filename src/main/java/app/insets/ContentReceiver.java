package app.insets;

/**
 * Receiver of content payloads given to ReceiveContentAdapter.
 */
public interface ContentReceiver {
}
