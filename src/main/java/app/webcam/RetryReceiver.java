/*
 * Debounces broadcasts. Each one cancels the pending retry and reposts it 5 seconds later on the
 * server's handler. Broadcasts at 0, 2 and 3 seconds therefore run it once, at 8 seconds.
 */
package app.webcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class RetryReceiver extends BroadcastReceiver {
    public final androidx.activity.i_2 retryRunnable = new androidx.activity.i_2(18, this);
    public final IpCameraServer server;

    public RetryReceiver(IpCameraServer server) {
        this.server = server;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Handler handler = this.server.handler;
        androidx.activity.i_2 action = this.retryRunnable;
        handler.removeCallbacks(action);
        handler.postDelayed(action, 5000);
    }
}
