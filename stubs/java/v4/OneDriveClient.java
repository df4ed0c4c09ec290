// Stand-in for the OneDrive SDK client (OneDrive SDK, not served): its parts, the executor its requests run on and the dispatcher that hands results to the main thread.
package v4;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import actions.ActionHub;
import app.onvif.Credentials;
import com.onedrive.sdk.serializer.a_2;
import service.ServiceProvider;
import service.Throttle;
import services.ResultDispatcher;
import watermark.MSAAuthenticator;

public class OneDriveClient {
    public MSAAuthenticator authenticator;
    public ServiceProvider provider;
    public Throttle logger;
    public Credentials httpProvider;
    public a_2 serializer;
    public final ActionHub executors = new ActionHub(new ThreadPoolExecutor(1, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
    public final ResultDispatcher dispatcher = new ResultDispatcher();

    /** Throws when the client was built without one of its parts. */
    public void validate() {
        if (authenticator == null) throw new NullPointerException("Authenticator");
        if (provider == null) throw new NullPointerException("ServiceProvider");
        if (httpProvider == null) throw new NullPointerException("HttpProvider");
        if (serializer == null) throw new NullPointerException("Serializer");
    }
}
