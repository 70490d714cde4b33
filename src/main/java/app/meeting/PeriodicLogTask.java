/*
 * Saves the log interval in the service's private preferences, then writes a debug log line every
 * intervalSeconds seconds for as long as the service's regularLogThread field is non-null.
 */
package app.meeting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valrono.privline.ServerSentEventService;

import prefs.PrefKey;

import java.util.Date;

public final class PeriodicLogTask implements Runnable {
    public final ServerSentEventService service;
    public final long intervalSeconds;

    public PeriodicLogTask(ServerSentEventService service, long intervalSeconds) {
        this.service = service;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public final void run() {
        SharedPreferences.Editor editor = this.service.getSharedPreferences("PRIVLINE_SERVICE_KEY", Context.MODE_PRIVATE).edit();
        editor.putLong(new PrefKey(9).regularLogKey, this.intervalSeconds);
        editor.apply();
        try {
                // The field is checked only between sleeps, so clearing it stops logging after at
                // most one more interval, while an interrupt ends the loop at once.
                while (this.service.regularLogThread != null) {
                    Log.i("ServerSentEventService", "DEBUG regular (" + this.intervalSeconds + "sec) log");
                    String curtime2 = new Date().toLocaleString();
                    // Seconds become milliseconds in long arithmetic; for example, 30 gives a
                    // 30000 ms sleep.
                    Thread.sleep(1000 * this.intervalSeconds);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
}
