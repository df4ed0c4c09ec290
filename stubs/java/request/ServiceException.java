// Stand-in for the OneDrive SDK ServiceException (OneDrive SDK, not served): a request the service
// answered with an error code.
package request;

import java.net.HttpURLConnection;

import app.http.WebViewHolder;

public class ServiceException extends client.ClientException {
    public ServiceException(String message) {
        super(message, null);
    }

    public static ServiceException create(Request request, Object body, Object serializer, WebViewHolder connection) throws java.io.IOException {
        HttpURLConnection http = (HttpURLConnection) connection.state;
        return new ServiceException(request.method + " " + request.url + ": " + http.getResponseCode() + " " + http.getResponseMessage());
    }

    public String getMessage(boolean verbose) {
        return getMessage();
    }
}
