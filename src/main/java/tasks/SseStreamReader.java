/*
 * A Runnable that hands its stream to the service's readEventStream on whatever thread runs it; it
 * keeps nothing but its constructor arguments.
 */
package tasks;

import com.valrono.privline.ServerSentEventService;

import java.io.InputStream;

/**
 * Reads the open server-sent event stream on its own thread (mode 5), so the connection thread
 * can wait for a close or the keepalive watchdog meanwhile.
 */
public final class SseStreamReader implements Runnable {
    public final ServerSentEventService service;
    /**
     * Kept, but run does not read it.
     */
    public final int mode;
    public final InputStream stream;

    public SseStreamReader(ServerSentEventService service, int mode, InputStream stream) {
        this.service = service;
        this.mode = mode;
        this.stream = stream;
    }

    @Override
    public final void run() {
        // Returns when readEventStream returns; the stream is not closed here.
        this.service.readEventStream(this.stream);
    }
}
