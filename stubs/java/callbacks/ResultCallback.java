// Stand-in for the OneDrive SDK ICallback (OneDrive SDK, not served): the result of a sign-in or a request, on the main thread.
package callbacks;

import client.ClientException;

public interface ResultCallback {
    void success(Object result);

    void failure(ClientException error);
}
