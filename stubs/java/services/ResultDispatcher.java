// Stand-in for the OneDrive SDK executors' result delivery (OneDrive SDK, not served): hands results and failures to the callback on the main thread.
package services;

import android.os.Handler;
import android.os.Looper;

import callbacks.ResultCallback;
import client.ClientException;

public class ResultDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void onSuccess(final Object result, final ResultCallback callback) {
        handler.post(() -> callback.success(result));
    }

    public void onError(final ClientException error, final ResultCallback callback) {
        handler.post(() -> callback.failure(error));
    }
}
