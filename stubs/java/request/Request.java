// Stand-in for the OneDrive SDK BaseRequest (OneDrive SDK, not served): URL, client, options, HTTP method (1 = GET) and result type of one request.
package request;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import v4.OneDriveClient;

public class Request {
    public final String url;
    public final OneDriveClient client;
    public final List options;
    public final Class responseClass;
    public int method;

    public Request(String url, OneDriveClient client, List options, Class responseClass) {
        this.url = url;
        this.client = client;
        this.options = options;
        this.responseClass = responseClass;
    }

    public URL getUrl() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new client.ClientException("Invalid URL: " + url, e);
        }
    }
}
