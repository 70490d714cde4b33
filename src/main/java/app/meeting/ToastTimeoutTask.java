/*
 * Shows a short toast naming which server request timed out, chosen by kind. Toast.makeText needs
 * a thread with a Looper, so callers post this task to the main looper, as the SSE tasks do for
 * kinds 0 and 1.
 */
package app.meeting;

import android.widget.Toast;

import com.valrono.privline.ServerSentEventService;

public final class ToastTimeoutTask implements Runnable {
    public final int kind;
    // 0; get_no_left_messages
    // 1; ssestart
    // 2; sse_close
    // other; rcv_notif_event
    public final ServerSentEventService service;

    public ToastTimeoutTask(ServerSentEventService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // Any kind other than 0, 1 or 2 falls to the default message, so an unexpected value still
        // shows a toast rather than nothing.
        switch (this.kind) {
            // The application context is used, so the toast does not depend on any activity being
            // shown.
            case 0:  { Toast.makeText(this.service.getApplicationContext(), "timeout for getnoleftmessages!", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: { Toast.makeText(this.service.getApplicationContext(), "timeout for ssestart!", Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: { Toast.makeText(this.service.getApplicationContext(), "timeout for sseclose!", Toast.LENGTH_SHORT).show();
                break;
            }
            default: { Toast.makeText(this.service.getApplicationContext(), "timeout for sendreceivednotificationevent!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
