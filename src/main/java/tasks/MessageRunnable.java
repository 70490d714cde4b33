/*
 * Builds a decryptPushMessage call from the message and type and runs it in the service's WebView.
 * JSONObject.quote turns each string into a quoted literal, escaping quotes, backslashes and
 * control characters, so quotes in the message stay inside its argument.
 */
package tasks;

import com.valrono.privline.ServerSentEventService;

import org.json.JSONObject;

/**
 * Posted to the main thread by the service's stream reader (mode 8): asks the service's page to
 * decrypt the text of a message or file push. The page answers through
 * AndroidEncryption.onDecryptedPushMessage, which wakes the waiting reader.
 */
public final class MessageRunnable implements Runnable {
    public final ServerSentEventService service;
    public final String message;
    public final String type;
    /**
     * Kept, but run does not read it.
     */
    public final int mode;

    public MessageRunnable(ServerSentEventService service, String message, String type, int mode) {
        this.service = service;
        this.message = message;
        this.type = type;
        this.mode = mode;
    }

    /**
     * The null callback discards whatever the script returns.
     */
    @Override
    public final void run() {
        // WebView calls must run on the main thread
        this.service.webView.evaluateJavascript("decryptPushMessage(" + JSONObject.quote(this.message)
                + ", " + JSONObject.quote(this.type) + ");", null);
    }
}
