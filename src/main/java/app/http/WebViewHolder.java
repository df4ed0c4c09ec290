/*
 * Bundles several unrelated helpers in one class: the constructor fixes kind and fills the untyped
 * state and payload fields, and each group of methods casts those two fields to the types its role
 * needs. The roles shown are XPath queries over a DOM node, an HttpURLConnection built from a
 * Request, a parsed raw HTTP message, bearer and PKeyAuth header handling, a form POST, sizing
 * rules for an ExtendedFloatingActionButton, inset dispatch to ViewPager pages and a lock-guarded
 * wait on an observable. No method checks kind, so callers must use only methods matching the
 * constructor they called; a mismatch typically fails with a cast or null error. Checked failures
 * in the connection paths are rethrown unchecked through sneakyThrow.
 */
package app.http;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.g3_2;
import androidx.appcompat.widget.y_2;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.window.layout.b0_2;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import kotlinx.coroutines.internal.e;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import q2.h_2;

import q5.t_2;

import util.FileUtils;

import r6.g_2;

import s.f_2;

import request.FormRequest;
import request.Request;

import app.onvif.StringUtils;

import app.webcam.RunnableTask;

/**
 * The overridden a, b, f, l and m read payload as an ExtendedFloatingActionButton and state as a
 * q2.d_2; onApplyWindowInsets serves the ViewPager role.
 */
public final class WebViewHolder
        implements
        h_2,
        OnApplyWindowInsetsListener {

    public static final int NONE = 0;

    /**
     * Its type depends on the role, for example an XPath, a Rect, an HttpURLConnection, a start
     * line or a correlation UUID, and every use casts it unchecked.
     */
    public Object state;
    /**
     * Second role-specific slot, for example the DOM node, the ViewPager, or the header map that
     * getHeaderFields fills on first use.
     */
    public Object payload;
    // Selects which role this instance plays
    public final int kind;

    public WebViewHolder(
            Object state,
            int type,
            Object payload) {
        this.kind = type;
        this.state = state;
        this.payload = payload;
    }

    public WebViewHolder(int type) {
        this.kind = type;
    }

    /**
     * Argument order is swapped relative to the three-argument constructor: p0 goes to payload and
     * p1 to state, which wrap relies on.
     */
    public WebViewHolder(
            Object p0,
            Object p1,
            int p2,
            boolean p3) {
        this.kind = p2;
        this.payload = p0;
        this.state = p1;
    }

    /**
     * The Rect is reused by every onApplyWindowInsets pass instead of allocating one per pass.
     */
    public WebViewHolder(ViewPager viewPager) {
        this.kind = 8;
        this.payload = viewPager;
        this.state = new Rect();
    }

    /**
     * One XPath object is created per document and shared with every holder made through wrap.
     */
    public WebViewHolder(Document document) {
        this.kind = 12;
        XPathFactory xPathFactory = XPathFactory.newInstance();
        this.state = xPathFactory.newXPath();
        this.payload = document;
    }

    public WebViewHolder(g_2 builder) {
        this.kind = 3;
        this.state = builder;
        // r6.d_2.d marks that no value has been received yet; getLayoutInfo compares against this
        // exact object by identity.
        this.payload = r6.d_2.d;
    }

    public WebViewHolder(s.d_2 metadata) {
        this.kind = 4;
        this.payload = metadata;
    }

    /**
     * Opens the connection at once and copies every option header onto it; payload stays null so
     * getHeaderFields loads the response headers lazily.
     */
    public WebViewHolder(Request httpRequest) {
        try {
            this.kind = 9;
            this.state = (HttpURLConnection) httpRequest.getUrl().openConnection();
            for (z4.a_2 header : (List<z4.a_2>) httpRequest.options) {
                ((HttpURLConnection) this.state).addRequestProperty(
                        header.a,
                        header.b);
            }
            // HttpURLConnection rejects method names outside its fixed set with ProtocolException;
            // the request is then sent as POST, with the intended method carried in both override
            // headers.
            try {
                ((HttpURLConnection) this.state).setRequestMethod(
                        FileUtils.g(
                                httpRequest.method));
            } catch (ProtocolException exception) {
                ((HttpURLConnection) this.state).setRequestMethod("POST");
                ((HttpURLConnection) this.state).addRequestProperty(
                        "X-HTTP-Method-Override",
                        FileUtils.g(
                                httpRequest.method));
                ((HttpURLConnection) this.state).addRequestProperty(
                        "X-HTTP-Method",
                        FileUtils.g(
                                httpRequest.method));
            }
        } catch (Throwable throwable) {
            // Any failure, including the checked IOException from openConnection, propagates
            // unchanged and undeclared.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Splits the raw message on CRLF, keeps the trimmed first line in state and the headers in
     * payload under upper-cased names. Example: "HTTP/1.1 200 OK", then "Content-Type: text/xml",
     * an empty row and "<a/>" give state "HTTP/1.1 200 OK" and payload {CONTENT-TYPE=text/xml}.
     */
    public WebViewHolder(String http) {
        this.kind = 6;
        String line;
        // Blank or whitespace-only input is rejected before any splitting.
        if (http.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Empty HTTP response message");
        }
        StringBuffer body = new StringBuffer();
        this.payload = new HashMap<>();
        String[] rows = http.split("\\r\\n");
        this.state = rows[
                0].trim();
        boolean bodyHeaderDetected = false;
        for (int i = 1; i < rows.length; i++) {
            line = rows[
                    i];
            // This test comes before the body branch, so every empty row, including one inside the
            // body, only sets body mode and is never appended.
            if (line.length() == 0) {
                bodyHeaderDetected = true;
            } else if (bodyHeaderDetected) {
                body.append(
                        line);
                body.append(
                        "\r\n");
            } else {
                if (line.length() <= 0) {
                    continue;
                }
                // Only the first colon splits, so a value containing colons stays whole; the name
                // is not trimmed, so "Host : x" is stored under "HOST ".
                int indexOfDelimiter = line.indexOf(
                        ':');
                if (indexOfDelimiter == -1) {
                    throw new IllegalArgumentException(
                            "Invalid HTTP message header :".concat(
                                    line));
                }
                String headerName = line.substring(
                        0,
                        indexOfDelimiter).toUpperCase();
                // A repeated header name overwrites the earlier value.
                String headerValue = line.substring(
                        indexOfDelimiter + 1).trim();
                ((HashMap) this.payload).put(
                        headerName,
                        headerValue);
            }
        }
    }

    /**
     * Returns an explicit height as is, and returns content.b's measured height for 0 or
     * wrap_content. For match_parent it returns the parent's height minus the parent's vertical
     * padding and the button's vertical margins. Example: a parent 200 tall with padding 8 and 8
     * and margins 4 and 4 gives 176.
     */
    @Override
    public int a() {
        q2.d_2 content = (q2.d_2) this.state;
        ExtendedFloatingActionButton efab = (ExtendedFloatingActionButton) this.payload;
        // The button's own layout height (its fields are not public).
        int i = efab.getLayoutParams() != null ? efab.getLayoutParams().height : 0;
        // In ViewGroup.LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT; a parent that is
        // not a View or that wraps its own height falls back to the measured height.
        if (i == -1) {
            if (!(efab.getParent() instanceof View)) {
                return content.b.getMeasuredHeight();
            }
            View container = (View) efab.getParent();
            ViewGroup.LayoutParams params = container.getLayoutParams();
            if (params != null && params.height == -2) {
                return content.b.getMeasuredHeight();
            }
            int padding = container.getPaddingTop() + container.getPaddingBottom();
            int margins = 0;
            if (efab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) efab.getLayoutParams();

                if (margin != null) {
                    margins = margin.topMargin + margin.bottomMargin;
                }
            }
            return container.getHeight() - margins - padding;
        } else {
            return i == 0 || i == -2 ? content.b.getMeasuredHeight() : i;
        }
    }

    /**
     * Start and end padding follow layout direction, so b and f swap sides in right-to-left
     * layouts.
     */
    @Override
    public int b() {
        return ((ExtendedFloatingActionButton) this.payload).getPaddingStart();
    }

    /**
     * Upper-cases the name to match the keys the parsing constructor stores, so lookups there
     * ignore case; an absent field throws rather than returning null.
     */
    public String getHeaderField(String name) {
        String value = (String) ((HashMap) this.payload).get(name.toUpperCase());
        if (value == null) {
            throw new IllegalArgumentException(
                                       StringUtils.concat3("HTTP field ", name, " is not present"));
        } else {
            return value;
        }
    }

    /**
     * Reads the connection's headers by index from 0 until both key and value are null, caches the
     * map in payload, and keeps the last value of a repeated key.
     */
    public HashMap getHeaderFields() {
        if ((HashMap) this.payload == null) {
            HttpURLConnection connection = (HttpURLConnection) this.state;
            HashMap fields = new HashMap();
            int index = 0;

            String key;
            String value;
            while (true) {
                key = connection.getHeaderFieldKey(index);
                value = connection.getHeaderField(index);
                if (key == null && value == null) {
                    this.payload = fields;
                    break;
                }

                fields.put(key, value);
                ++index;
            }
        }

        return (HashMap) this.payload;
    }

    /**
     * getResponseCode sends the request if it has not been sent; codes of 400 and above return the
     * error stream, which may be null, and others the normal stream.
     */
    public InputStream getResponseStream() {
        try {
            if (((HttpURLConnection) this.state).getResponseCode() >= 400) {
                return ((HttpURLConnection) this.state).getErrorStream();
            } else {
                return ((HttpURLConnection) this.state).getInputStream();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public int f() {
        return ((ExtendedFloatingActionButton) this.payload).getPaddingEnd();
    }

    /**
     * NUMBER results come back as Double, NaN when the match is not numeric; any evaluation
     * failure is wrapped in XPathException.
     */
    public Double evaluateNumber(String expression) throws XPathException {
        Double result;
        try {
            result = (Double) ((XPath) this.state).evaluate(expression, (Node) this.payload, XPathConstants.NUMBER);
        } catch (Exception exception) {
            throw new XPathException(exception);
        }

        return result;
    }

    /**
     * Exact-key lookup that returns null when absent; against parsed headers the name must already
     * be upper case.
     */
    public String getHeader(String name) {
        return (String) ((HashMap) this.payload).get(name);
    }

    /**
     * The XPathException raised for a null result is caught by the handler below and wrapped
     * again, so callers find its message in the cause.
     */
    public Node selectNode(String expression) throws XPathException {
        Node node;
        try {
            node = (Node) ((XPath) this.state).evaluate(expression, (Node) this.payload, XPathConstants.NODE);
            if (node == null) {
                throw new XPathException("Null Pointer - \"" + expression + "\"");
            }
        } catch (Exception exception) {
            throw new XPathException(exception);
        }

        return node;
    }

    /**
     * The new holder shares this XPath and evaluates later expressions relative to the given node.
     */
    public WebViewHolder wrap(Node node) {
        return new WebViewHolder(node, (XPath) this.state, 12, false);
    }

    /**
     * STRING results are an empty string, not null, when nothing matches.
     */
    public String evaluateString(String expression) throws XPathException {
        String result;
        try {
            result = (String) ((XPath) this.state).evaluate(expression, (Node) this.payload, XPathConstants.STRING);
        } catch (Exception exception) {
            throw new XPathException(exception);
        }

        return result;
    }

    /**
     * Returns the parent's width minus its horizontal padding and the button's horizontal margins.
     * It falls back to content.l() when there is no View parent or the parent wraps its width; the
     * button's own width setting is never consulted.
     */
    @Override
    public int l() {
        q2.d_2 content = (q2.d_2) this.state;
        ExtendedFloatingActionButton efab = (ExtendedFloatingActionButton) this.payload;
        if (!(efab.getParent() instanceof View)) {
            return content.l();
        }
        View container = (View) efab.getParent();
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params != null && params.width == -2) {
            return content.l();
        }
        int padding = container.getPaddingLeft() + container.getPaddingRight();
        int margins = 0;
        if (efab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) efab.getLayoutParams();

            if (margin != null) {
                margins = margin.leftMargin + margin.rightMargin;
            }
        }
        return container.getWidth() - margins - padding;
    }

    /**
     * Full width with the button's own height, falling back to wrap_content when that height is 0
     * or the button has no layout params.
     */
    @Override
    public ViewGroup.LayoutParams m() {
        ViewGroup.LayoutParams own = ((ExtendedFloatingActionButton) this.payload).getLayoutParams();
        int i = own != null ? own.height : 0;
        return new ViewGroup.LayoutParams(
                -1,
                i == 0 ?
                        -2 :
                        i);
    }

    /**
     * Lets the ViewPager handle the insets first and returns that result if it consumed them.
     * Otherwise each page gets the same insets, and the result reports, per side, the smallest
     * inset any page left. Example: top inset 24, one page consumes it to 0 and another leaves 24,
     * so the returned top is 0.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(
            View view,
            WindowInsetsCompat insets) {
        final ViewPager viewPager = (ViewPager) this.payload;
        WindowInsetsCompat consumed = ViewCompat.onApplyWindowInsets(view, insets);
        if (consumed.isConsumed()) {
            return consumed;
        }
        // The Rect starts at the ViewPager's own insets, so the minima never exceed them and a
        // pager with no pages returns them unchanged.
        Rect previousInsets = (Rect) this.state;
        previousInsets.left = consumed.getSystemWindowInsetLeft();
        previousInsets.top = consumed.getSystemWindowInsetTop();
        previousInsets.right = consumed.getSystemWindowInsetRight();
        previousInsets.bottom = consumed.getSystemWindowInsetBottom();
        for (int i = 0, count = viewPager.getChildCount();
             i < count; i++) {
            // Each page receives the ViewPager's result, not the previous page's, so one page
            // consuming insets does not reduce what the others see.
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(
                    viewPager.getChildAt(i),
                    consumed);
            previousInsets.left = Math.min(
                    childInsets.getSystemWindowInsetLeft(),
                    previousInsets.left);
            previousInsets.top = Math.min(
                    childInsets.getSystemWindowInsetTop(),
                    previousInsets.top);
            previousInsets.right = Math.min(
                    childInsets.getSystemWindowInsetRight(),
                    previousInsets.right);
            previousInsets.bottom = Math.min(
                    childInsets.getSystemWindowInsetBottom(),
                    previousInsets.bottom);
        }
        return consumed.replaceSystemWindowInsets(
                previousInsets.left,
                previousInsets.top,
                previousInsets.right,
                previousInsets.bottom);
    }

    @Override
    public String toString() {
        // Only kinds 1, 4 and 10 have a custom form; every other kind uses Object.toString.
        switch (this.kind) {
            case 1:
                return "Bounds{lower=" + state + " upper=" +
                        payload + "}";
            case 4:
                String result = "[ ";
                if ((f_2) this.state != null) {
                    // Lists the nine entries of state's h array when state is set, then appends
                    // state itself.
                    for (int index = 0; index < 9; index++) {
                        result = new StringBuilder(
                                        result).append(
                                        ((f_2) this.state).h[index])
                                .append(
                                        " ")
                                .toString();
                    }
                }
                return StringUtils.newBuilder2(
                                result,
                                "] ")
                        .append(
                                (f_2) this.state)
                        .toString();
            case 10:
                String key, value;

                StringBuffer body = new StringBuffer();
                // Prints one key=value line per key of the state map, taking values from the
                // payload map; HashMap order is unspecified and a key missing from payload prints
                // null.
                for (Iterator it = ((HashMap) this.state).keySet().iterator();
                     it.hasNext(); ) {
                    key = (String) it.next();
                    value = (String) ((HashMap) this.payload).get(key);

                    body.append(key);
                    body.append("=");
                    body.append(value);
                    if (it.hasNext()) {
                        body.append("\n");
                    }
                }
                return body.toString();

            default:
                return super.toString();
        }
    }

    /**
     * Returns TRUE at once if a value is already held or can be taken now with g(). Otherwise it
     * registers an observer tied to lazyDeferred and returns lazyDeferred.n().
     */
    public Object getLayoutInfo(b0_2 windowLayoutInfo) {
        g_2 observable = (g_2) this.state;
        androidx.emoji2.text.r_2 noValue = r6.d_2.d;
        if (this.payload != noValue) {
            return Boolean.TRUE;
        }
        if ((this.payload = observable.g()) != noValue) {
            return Boolean.TRUE;
        }
        a6.d_2 deferred = e4.b_2.T(windowLayoutInfo);
        p6.d_2 lazyDeferred;

        // A kotlinx.coroutines.internal.e has its existing i() object reused when r() accepts it;
        // any other case gets a fresh p6.d_2 with second argument 1 or 2.
        if (!(deferred instanceof e)) {
            lazyDeferred = new p6.d_2(
                    deferred,
                    1);
        } else {
            lazyDeferred = ((e) deferred).i();
            if (lazyDeferred != null &&
                    !lazyDeferred.r()) {
                lazyDeferred = null;
            }
            if (lazyDeferred == null) {
                lazyDeferred = new p6.d_2(
                        deferred,
                        2);
            }
        }
        r6.a_2 observer = new r6.a_2(
                                     this,
                                     lazyDeferred);
        ReentrantLock lock;
        boolean added;
        // The lock is re-read each pass and held only around e(observer). If registration fails,
        // g() is polled again, a value found completes lazyDeferred with TRUE, and otherwise the
        // loop retries.
        do {
            lock = observable.d;
            lock.lock();
            try {
                added = observable.e(observer);
            } finally {
                lock.unlock();
            }
            if (added) {
                lazyDeferred.o(
                        new r6.b_2(
                                observer,
                                observable));
                break;
            }
            if ((this.payload = observable.g()) != noValue) {
                lazyDeferred.s(
                        Boolean.TRUE,
                        lazyDeferred.c,
                        null);
                break;
            }
        } while (true);
        return lazyDeferred.n();
    }

    /**
     * Adds a bearer Authorization header unless one is already present. The name match is exact
     * and case-sensitive, and nothing is added when adalCache.a() is null.
     */
    public void intercept(Request request) {
        e5.d_2 adalCache = (e5.d_2) this.state;
        t4.a_2 logger = (t4.a_2) this.payload;

        request.getUrl().toString();

        logger.getClass();
        List headers = request.options;
        for (Iterator iterator = headers.iterator();
             iterator.hasNext(); ) {
            z4.a_2 header =
                    (z4.a_2) iterator.next();
            if (header.a.equals(
                    "Authorization")) {
                return;
            }
        }
        if (adalCache.a() != null) {
            Date expTime = (Date) ((g3_2) adalCache.a().b).e;
            // A missing or past expiry replaces the session's b with c().b before the token is
            // read, so the header below takes its value from the replaced b.
            if (expTime == null ||
                    new Date().after(expTime)) {
                t_2 session = adalCache.a();
                ((t4.a_2) session.d).getClass();
                session.b = (g3_2) ((e5.d_2) session.c).c().b;
            }
            // Example: a token value t yields the header value "bearer t".
            String bearerToken = StringUtils.concat2(
                    "bearer ",
                    (String) ((g3_2) adalCache.a().b).b);
            headers.add(
                    new z4.a_2(
                            "Authorization",
                            bearerToken));
        }
    }

    /**
     * Stops the current load, sets the fragment's PKeyAuth flag and logs it, then posts a
     * RunnableTask carrying the Authorization header to the WebView's queue, so that work runs
     * after this method returns.
     */
    public void handlePKeyAuth(n7.a_2 httpEvent) {
        WebView webview = (WebView) this.state;
        webview.stopLoading();
        j4.e authFragment = (j4.e) this.payload;
        authFragment.a.a0 = true;
        q4.c_2.b.f(
                "f",
                3,
                null,
                "setPKeyAuthStatus:true",
                null,
                false);
        try {
            if (false) {
                throw (a4.b_2) null;
            }
            // Example: a = abc and b = 1.0 give PKeyAuth Context="abc",Version="1.0".
            String pkeyAuthHeader = StringUtils.concat(
                    "PKeyAuth Context=\"",
                    httpEvent.a,
                    "\",Version=\"",
                    (String) httpEvent.b,
                    "\"");
            w3.b_2.INSTANCE.getClass();
            HashMap extraHeaderMap = new HashMap();
            extraHeaderMap.put(
                    "Authorization",
                    pkeyAuthHeader);
            webview.post(
                    new RunnableTask(
                            this,
                            httpEvent,
                            extraHeaderMap,
                            3));
        } catch (a4.b_2 exception) {
            // On a4.b_2 the exception travels in the result Intent, reported with code 2005.
            Intent intent = new Intent();
            intent.putExtra(
                    "com.microsoft.aad.adal:AuthenticationException",
                    exception);
            authFragment.a(
                    2005,
                    intent);
        }
    }

    /**
     * Adds client headers into the caller's map, changing it in place: state, when set, becomes
     * client-request-id, and payload becomes x-client-Ver. It then POSTs the body and returns the
     * status, the body text and the response headers, including for error statuses.
     */
    public y_2 postRequest(
            URL requestURL,
            HashMap requestHeaders,
            byte[] requestBody) throws IOException {
        UUID correlationId = (UUID) this.state;
        if (correlationId != null) {
            requestHeaders.put(
                    "client-request-id",
                    correlationId.toString());
        }
        requestHeaders.put(
                "x-client-SKU",
                "Android");
        requestHeaders.put(
                "x-client-Ver",
                (String) this.payload);
        requestHeaders.put(
                "x-client-OS",
                "" + Build.VERSION.SDK_INT);
        requestHeaders.put(
                "x-client-DM",
                Build.MODEL);

        FormRequest formRequest = new FormRequest(
                requestURL,
                requestHeaders,
                requestBody);

        InputStream stream = null;
        y_2 response;
        try {

            // Only http and https are accepted; the check runs after the headers were added, so
            // they remain in the caller's map on rejection.
            if (!requestURL.getProtocol().equalsIgnoreCase(
                    "http") &&
                    !requestURL.getProtocol().equalsIgnoreCase("https")) {
                throw new IllegalArgumentException("requestURL");
            }

            // setFollowRedirects is static and turns on redirect following for every
            // HttpURLConnection in the process, not just this one.
            HttpURLConnection.setFollowRedirects(
                    true);
            HttpURLConnection httpConn = (HttpURLConnection) requestURL.openConnection();

            httpConn.setConnectTimeout(
                    FormRequest.DEFAULT_TIMEOUT);

            for (Map.Entry header : (Set<Map.Entry>) formRequest.headers
                    .entrySet()) {
                httpConn.setRequestProperty(
                        (String) header.getKey(),
                        (String) header.getValue());
            }
            httpConn.setReadTimeout(
                    FormRequest.DEFAULT_READ_TIMEOUT);
            httpConn.setInstanceFollowRedirects(
                    true);
            httpConn.setUseCaches(
                    false);
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(
                    true);

            byte[] output = formRequest.body;

            if (output != null) {
                httpConn.setDoOutput(
                        true);

                String contentType = formRequest.contentType;
                if (contentType != null && !contentType.isEmpty()) {
                    httpConn.setRequestProperty(
                            "Content-Type",
                            contentType);
                }

                httpConn.setRequestProperty(
                        "Content-Length",
                        Integer.toString(
                                output.length));

                // Fixed-length streaming must be set before getOutputStream; it sends the body
                // without buffering it whole.
                httpConn.setFixedLengthStreamingMode(
                        output.length);

                OutputStream outputStream = null;
                try {

                    outputStream = httpConn.getOutputStream();
                    outputStream.write(
                            output);

                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException exception) {
                        // ignored
                    }
                }
            }
            // getInputStream throws for error statuses, so the error stream is read instead; the
            // original exception is rethrown only when there is no error stream.
            try {
                stream = httpConn.getInputStream();
            } catch (IOException exception) {
                stream = httpConn.getErrorStream();
                if (stream == null) {
                    throw exception;
                }
            }

            int statusCode = httpConn.getResponseCode();

            BufferedReader reader = null;
            try {

                // InputStreamReader without a charset decodes with the platform default.
                reader = new BufferedReader(
                        new InputStreamReader(
                                stream));

                String line;

                StringBuilder builder = new StringBuilder();
                // Lines are rejoined with \n and no trailing newline, so CRLF endings become LF
                // and a final newline is dropped.
                while ((line = reader.readLine()) != null) {
                    if (builder.length() > 0) {
                        builder.append(
                                '\n');
                    }

                    builder.append(
                            line);
                }
                String response1 = builder.toString();

                reader.close();

                Debug.isDebuggerConnected();

                Map<String, List<String>> headers = httpConn.getHeaderFields();
                response = new y_2(
                        statusCode,
                        response1,
                        headers);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } finally {
            // The stream is closed last with close errors ignored, so they cannot replace a result
            // or an earlier exception.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return response;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t) to end the
        // path for Java's flow analysis.
        throw (T) thrown;
    }
}
