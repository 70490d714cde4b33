/*
 * Runs one of four background jobs for the server-sent event (SSE) service, chosen by mode. Mode 0
 * waits on privateKeyLock, then loops: it fetches an auth token, opens the /app/ssestart stream,
 * starts a keepalive watchdog (another instance in mode 3) and a stream reader, and blocks on
 * timerLock until notified. Mode 1 polls /app/getnoleftmessages until one request succeeds and
 * posts a notification for each meeting with pending messages. Mode 2 and the watchdog close the
 * stream, set pendingRestart and notify timerLock, which wakes mode 0 so it reconnects. A missing
 * token or repeated 401 responses mark the service stopped and set the status to off.
 */
package app.meeting;

import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrono.privline.PrivlineCheckDomain;
import com.valrono.privline.ServerSentEventService;

import notification.NotificationHelper;
import tasks.SseStreamReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Each instance is meant to run on its own thread, because modes 0, 1 and the watchdog block for
 * long periods in sleeps, waits or network reads.
 */
public final class ServerSentEventTask implements Runnable {
    public final int mode; // 0: SSE connection loop, 1: left messages check, 2: close SSE, other: keepalive timeout
    public final ServerSentEventService service;

    public ServerSentEventTask(ServerSentEventService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    /**
     * Loops while the service is started until a request returns 200 or authorization fails. A
     * token with a mismatched username, an odd-numbered 401, or a caught host or timeout error
     * each waits one second before the next try.
     */
    private final void checkLeftMessages() {
        // Set only when the loop ends for an authorization reason; a 200 response, or the service
        // stopping elsewhere, leaves the service state as it is.
        boolean authFailed = false;
        while (this.service.serviceStarted) {
            Log.i("ServerSentEventService", "Checking for left messages");
            HttpURLConnection connection = null;
            try {
                try {
                    // A fresh token is fetched on every pass, so a token renewed elsewhere is
                    // picked up on the next try; null means there is none.
                    String authenticationToken = ServerSentEventService.getAuthToken(PrivlineCheckDomain.serverUrl);
                    boolean exit = false;
                    if (authenticationToken != null) {

                        // The text before the token's first '-' must equal the service's username;
                        // for example, "alice-x9" passes only for username alice.
                        if (!authenticationToken.split("-")[0].equals(this.service.username)) {
                            Log.w(
                                "ServerSentEventService",
                                "checkLeftMessages::authenticationToken: username dismatch! "
                            );
                            // The wait keeps a persistent mismatch from spinning; the loop then
                            // goes on to the next try.
                            Thread.sleep(1000);
                        } else {
                            URL url =
                                new URL(
                                    PrivlineCheckDomain.serverUrl
                                    + "/app/getnoleftmessages"
                                    + "?username="
                                    + this.service.username
                                    + "&authenticationtoken="
                                    + authenticationToken);
                            URLConnection urlConnection = url.openConnection();
                            connection = (HttpURLConnection) urlConnection;
                            connection.setRequestMethod("GET");
                            // Only connecting is limited to 5 s; an unreachable server surfaces as
                            // the SocketTimeoutException handled below.
                            connection.setConnectTimeout(5000);
                            int responseCode = connection.getResponseCode();

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                // Resetting on success means the counter counts the 401s since the
                                // last good response.
                                this.service.leftMessagesUnauthorizedCount = 0;
                                InputStream stream = new BufferedInputStream(connection.getInputStream());
                                // Reads the whole body as UTF-8 and joins its lines with newlines;
                                // an empty body gives an empty string and no notifications.
                                String response =
                                        new BufferedReader(
                                            new InputStreamReader(
                                                stream,
                                                StandardCharsets.UTF_8
                                            )
                                        )
                                        .lines()
                                        .collect(
                                            Collectors.joining(
                                                "\n"
                                            )
                                        );
                                // The body is already in memory, so the connection can be closed
                                // before parsing.
                                connection.disconnect();
                                if (response.length() > 0) {
                                    // Entries are joined by '+', each as
                                    // meeting}:{meetingId}:{count. Example:
                                    // "m1}:{17}:{3+m2}:{18}:{0" posts one notice, "3 left messages
                                    // in meeting 17". The second entry is skipped because its
                                    // count is 0, and so is an entry with fewer than three parts
                                    // or a non-numeric count.
                                    String[] entries = response.split("\\+");
                                    for (String entry : entries) {
                                        String[] parts = entry.split("\\}:\\{");
                                        // Allowing at most nine digits keeps the count below
                                        // 1,000,000,000, so Integer.parseInt cannot overflow or
                                        // throw.
                                        if (parts.length < 3 || !parts[2].matches("\\d{1,9}")) {
                                            continue;
                                        }
                                        String meeting = parts[0];
                                        String meetingId = parts[1];
                                        String count = parts[2];
                                        if (Integer.parseInt(count) > 0) {
                                            // The context is NotificationHelper.sseService when it
                                            // is set, otherwise this service; every notification
                                            // in this class uses the same fallback.
                                            NotificationHelper.showNotification(
                                                            this.service.getSystemService(
                                                                    NotificationManager.class
                                                            ),
                                                    NotificationHelper.sseService != null
                                                            ? NotificationHelper.sseService
                                                            : this.service,
                                                    meeting,
                                                    "",
                                                    count + " left messages in meeting " + meetingId,
                                                    1,
                                                    meetingId,
                                                    this.service.username
                                            );
                                        }
                                    }
                                }
                                // a successful check ends the loop
                                exit = true;
                            } else {
                                // Other non-200 codes set nothing, so they skip the one-second
                                // wait and retry at once.
                                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    connection.disconnect();
                                    this.service.leftMessagesUnauthorizedCount += 1;
                                    // Only every second 401 stops the loop: the first gives count
                                    // 1, waits a second and retries; the second gives count 2,
                                    // notifies and ends. The counter lives on the service, so it
                                    // carries over between calls.
                                    if (this.service.leftMessagesUnauthorizedCount % 2 == 0) {
                                        NotificationHelper.showNotification(
                                                        this.service.getSystemService(
                                                                NotificationManager.class
                                                        ),
                                                NotificationHelper.sseService != null
                                                        ? NotificationHelper.sseService
                                                        : this.service,
                                                "error",
                                                "Unauthorized SSE ("
                                                        + this.service.leftMessagesUnauthorizedCount
                                                        + " times)",
                                                "Re-login needed",
                                                0,
                                                "error",
                                                null
                                        );
                                        // Both flags are needed: exit breaks the loop now, and
                                        // authFailed makes the code after the loop stop the whole
                                        // service.
                                        authFailed = true;
                                        exit =  true;
                                    }
                                    else {
                                        Thread.sleep(1000);
                                    }
                                }
                            }
                        }

                    } else {
                        // With no token there is nothing to retry with, so the user is told to log
                        // in again and the loop ends.
                        NotificationHelper.showNotification(
                                        this.service.getSystemService(
                                                NotificationManager.class
                                        ),
                                NotificationHelper.sseService != null
                                        ? NotificationHelper.sseService
                                        : this.service,
                                "error",
                                "Authorization expired",
                                "Re-login needed",
                                0,
                                "error",
                                null
                        );
                        authFailed = true;
                        exit = true;
                    }
                    // Every outcome that ends the check breaks out here, before the shared sleep.
                    if (exit) {
                        break;
                    }
                    // Skips the one-second sleep below, which only runs after the caught host and
                    // timeout errors.
                    continue;
                } catch (UnknownHostException e) {
                    Log.w("ServerSentEventService", "checkLeftMessages: Unable to resolve host ");
                    // The request is dropped, and the loop waits a second and tries again.
                    connection.disconnect();
                } catch (SocketTimeoutException e) {
                    Log.w("ServerSentEventService", "timeout for getnoleftmessages!");
                    connection.disconnect();
                    // A toast must be shown from the main thread, so it is posted to the main
                    // looper rather than made here.
                    new Handler(Looper.getMainLooper()).post(
                        new ToastTimeoutTask(
                            this.service,
                        0
                        )
                    );
                }
                // Pauses retries after a host or timeout error so an offline device is not hit
                // with a tight loop of requests.
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Without an authorization failure the loop ended because serviceStarted was cleared
        // elsewhere, so there is nothing more to change.
        if (!authFailed) {
            return;
        }
        // Clearing serviceStarted also ends any other loop in this class that checks it.
        this.service.serviceStarted = false;
        ServerSentEventService.updateSseStatus("off");
    }

    /**
     * Dispatches on mode; every case returns, so no case falls through into the next.
     */
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ServerSentEventService sseService = this.service;
                // wait has no memory, so a notify on privateKeyLock sent before this thread starts
                // waiting is missed and the thread keeps blocking. This task must therefore be
                // waiting before the key loading signals.
                synchronized (sseService.privateKeyLock) {
                    try {
                        Log.d("lockLoadingPrivateKey", "waiting started");
                        sseService.privateKeyLock.wait();
                        Log.d("lockLoadingPrivateKey", "waiting ended");
                    } catch (InterruptedException e) {
                        // An interrupt here ends the thread with an unchecked exception, so no
                        // connection is attempted.
                        throw new RuntimeException(e);
                    }

                }
                // True only when the loop ends for an authorization reason; it decides whether the
                // service is stopped after the loop.
                boolean exit = false;
                while (this.service.serviceStarted) {
                    Log.i("ServerSentEventService", "start SSE service");
                    try {
                        HttpURLConnection connection;
                        // Fetched on each reconnect, so a token that expires between streams is
                        // noticed before the next request.
                        String authenticationToken = ServerSentEventService.getAuthToken(PrivlineCheckDomain.serverUrl);
                        if (authenticationToken != null) {
                            // A mismatch only logs, then reaches the one-second sleep after this
                            // block and tries again.
                            if (!authenticationToken.split("-")[0].equals(this.service.username)) {
                                Log.w(
                                    "ServerSentEventService",
                                    "startSSEService::authenticationToken: username dismatch! "
                                );
                            } else {
                                URL url =
                                    new URL(
                                        PrivlineCheckDomain.serverUrl
                                        + "/app/ssestart"
                                        + "?username="
                                        + this.service.username
                                        + "&authenticationtoken="
                                        + authenticationToken);
                                URLConnection urlConnection = url.openConnection();
                                connection = (HttpURLConnection) urlConnection;
                                connection.setRequestMethod("GET");
                                // Headers that ask for an uncached, kept-alive event stream.
                                connection.setRequestProperty("Content-Type", "text/event-stream");
                                connection.setRequestProperty("Connection", "keep-alive");
                                connection.setRequestProperty("Cache-Control", "no-cache");
                                // Limits only the connect phase to 5 s; reads from the open stream
                                // have no limit set here, which lets the stream stay open.
                                connection.setConnectTimeout(5000);

                                try {
                                    // Sends the request; host and timeout failures from this call
                                    // are handled by the inner catches.
                                    int responseCode = connection.getResponseCode();
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        // A successful start clears the 401 count, so the
                                        // every-second-401 rule counts failures since the last
                                        // good stream.
                                        this.service.sseStartUnauthorizedCount = 0;
                                        InputStream stream = new BufferedInputStream(connection.getInputStream());
                                        Log.d(
                                            "ServerSentEventService",
                                            "startSSEService::startTimeoutCounter"
                                        );
                                        // The watchdog is kept on the service so the code after
                                        // the wait can interrupt it, which makes its sleep end
                                        // quietly.
                                        this.service.keepAliveTimerThread =
                                                new Thread(new ServerSentEventTask(this.service, 3));
                                        this.service.keepAliveTimerThread.start();
                                        // The stream is read on a separate thread because this
                                        // thread is about to block on timerLock.
                                        new Thread(
                                            new SseStreamReader(this.service, 5, stream)
                                        ).start();
                                        // Blocks until timerLock is notified, for example by mode
                                        // 2 or by the watchdog; the connection stays open for the
                                        // reader meanwhile.
                                        synchronized (this.service.timerLock) {
                                            try {
                                                this.service.timerLock.wait();
                                            } catch (InterruptedException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                        Log.i(
                                            "ServerSentEventService",
                                            "startSSEService::readStreamThread done"
                                        );
                                        // Closing here ends the reader's stream after the notify.
                                        connection.disconnect();
                                        // Both notifiers shown set pendingRestart before
                                        // notifying, so the stream's watchdog is interrupted and
                                        // dropped. If the watchdog itself sent the notify, it has
                                        // already left its loop, and the interrupt does nothing.
                                        if (this.service.pendingRestart) {
                                            Log.d(
                                                "ServerSentEventService",
                                                "startSSEService::resetTimeoutCounter"
                                            );
                                            if (this.service.keepAliveTimerThread != null) {
                                                this.service.keepAliveTimerThread.interrupt();
                                                this.service.keepAliveTimerThread = null;
                                            }
                                        }
                                        // Reconnects right away, with no one-second wait, as long
                                        // as the service is still started.
                                        continue;
                                    } else {
                                        // Same rule as the left-message check: an odd-numbered 401
                                        // waits a second and retries, and an even-numbered one
                                        // notifies and stops.
                                        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                            connection.disconnect();
                                            Log.w("ServerSentEventService","startSSEService:SSE response: HTTP_UNAUTHORIZED");
                                            this.service.sseStartUnauthorizedCount += 1;
                                            // With the count at 2, 4 and so on, the loop is left
                                            // with exit set, so the service is stopped below.
                                            if (this.service.sseStartUnauthorizedCount % 2 == 0) {
                                                NotificationHelper.showNotification(
                                                                this.service.getSystemService(
                                                                        NotificationManager.class
                                                                ),
                                                        NotificationHelper.sseService != null
                                                                ? NotificationHelper.sseService
                                                                : this.service,
                                                        "error",
                                                        "Unauthorized SSE ("
                                                                + this.service.sseStartUnauthorizedCount
                                                                + " times)",
                                                        "Re-login needed",
                                                        0,
                                                        "error",
                                                        null
                                                );
                                                exit = true;
                                                break;
                                            }
                                        }
                                        else {
                                            // Any other status is treated as a temporary failure
                                            // and retried after a second.
                                            connection.disconnect();
                                            Log.w(
                                                    "ServerSentEventService",
                                                    "startSSEService:GET request did not work. response code: "
                                                            + responseCode
                                                            + " -> Wait for 1sec for repeating to send GET request."
                                            );
                                        }
                                        // This wait covers the odd-numbered 401s and the other
                                        // failed statuses before the next request.
                                        Thread.sleep(1000);
                                        continue;
                                    }
                                } catch (UnknownHostException e) {
                                    // Host and timeout errors fall through to the one-second sleep
                                    // below and are then retried.
                                    connection.disconnect();
                                    Log.w("ServerSentEventService", "startSSEService: Unable to resolve host ");
                                } catch (SocketTimeoutException e) {
                                    // The toast is posted to the main looper because it cannot be
                                    // shown from this thread.
                                    Log.w("ServerSentEventService", "timeout for ssestart!");
                                    connection.disconnect();
                                    new Handler(Looper.getMainLooper())
                                            .post(new ToastTimeoutTask(this.service, 1));
                                }
                            }
                            // Shared pause for a username mismatch and for caught network errors.
                            Thread.sleep(1000);
                        } else {
                            // With no token the stream cannot start; the user is told to log in
                            // again and the loop ends with exit set.
                            NotificationHelper.showNotification(
                                    this.service.getSystemService(
                                        NotificationManager.class
                                    ),
                                NotificationHelper.sseService != null
                                    ? NotificationHelper.sseService
                                    : this.service,
                                "error", "Authorization expired", "Re-login needed",
                                0, "error", null
                                );
                            exit = true;
                            break;
                            }
                        } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The loop ended because serviceStarted was cleared elsewhere, so the service
                // state is left as it is.
                if (!exit ) {
                    Log.d("ServerSentEventService", "startSSEService thread ending");
                    return;
                }
                // Only authorization failures reach this point; it marks the service stopped and
                // reports the status as off.
                this.service.serviceStarted = false;
                ServerSentEventService.updateSseStatus("off");
                Log.d("ServerSentEventService", "startSSEService thread ending");
                return;
            case 1:
                    checkLeftMessages();
                    return;
                // Closes the stream on request: stopSseService is called until it returns nonzero,
                // and any nonzero result counts as done here. The watchdog, unlike this case, also
                // treats 2 and 3 as a reason to stop the service.
                case 2:
                    // retry until closing gives a result
                    while (this.service.stopSseService() == 0) {}
                    // the waking connection thread then stops this stream's watchdog
                    this.service.pendingRestart = true;
                    // The notify wakes the connection thread only if it is waiting on timerLock at
                    // that moment.
                    synchronized (this.service.timerLock) {
                        this.service.timerLock.notify();
                    }
                    return;
                // Keepalive watchdog for one stream: an interrupt during the 20 s sleep ends it
                // quietly, and this is how the connection loop cancels it. If the sleep runs out,
                // the watchdog forces a close and a restart.
                default:
                    ServerSentEventService service = this.service;
                    try {
                        // Makes at most one pass, because the break after the notify ends the
                        // loop.
                        while (true) {
                            try {
                                Thread.sleep(20000); // 20 sec
                            } catch (InterruptedException e) {
                                return;
                            }

                            // The thread name in the log helps tell which stream's watchdog fired.
                            Log.w("ServerSentEventService", "keepalive signal not received on time " + Thread.currentThread());

                            // Restart SSE service
                            ServerSentEventService.updateSseStatus("off");

                            // forceClosing stays raised only while the close attempts below run.
                            service.forceClosing = true; // Force close

                            // If the service is already stopped, no close is attempted, but the
                            // restart signal is still sent.
                            while (service.serviceStarted) {
                                int commandResult = service.stopSseService();
                                // A result of 0 means the close did not finish, so it is tried
                                // again at once.
                                if (commandResult == 0) continue;

                                // Results 2 and 3 also stop the service, so the woken connection
                                // loop ends instead of reconnecting; any other nonzero result
                                // leads to a reconnect.
                                if (commandResult == 2 || commandResult == 3)
                                    service.serviceStarted = false; // Stop service if authorization failed
                                break;
                            }

                            // Cleared again before the connection thread is woken, so the next
                            // stream starts without the flag.
                            service.forceClosing = false;
                            // Lets the woken connection thread see that a restart was asked for,
                            // and it then interrupts and drops this watchdog.
                            service.pendingRestart = true; // Service will restart automatically after closing
                            // Notifying requires holding the monitor of timerLock, hence the
                            // synchronized block.
                            synchronized (service.timerLock) {
                                service.timerLock.notify(); // wake the waiting SSE connection thread
                            }
                            // Ends the watchdog after one firing; the connection loop starts a new
                            // one for the next stream.
                            break;
                        }
                    } catch (Exception e) {
                        System.err.println(e);
                    }
        }
    }
}
