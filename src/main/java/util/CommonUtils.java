package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.y_2;

import com.gallalio.android.WebCamPro.R;

import java.util.Objects;

import app.auth.AuthErrorCode;
import app.auth.MissingParameterException;
import app.exception.AuthException;
import app.auth.StringUtils;

import challenge.PkeyChallenge;


import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonUtils {
    /**
     * A null cursor does nothing. Checked exceptions from closing are swallowed, but runtime
     * exceptions still propagate.
     */
    public static void closeQuietly(Cursor cursor) {
        if(cursor != null) {
            try {
                cursor.close();
            }
            catch(RuntimeException runtimeException) {
                throw runtimeException;
            }
            catch(Exception ignored) {
            }
        }
    }

    public static void copyInts(int destinationOffset, int startIndex, int endIndex, int[] source, int[] destination) {
        Objects.requireNonNull(source, "<this>");
        Objects.requireNonNull(destination, "destination");
        // Copies source[startIndex, endIndex) to destination starting at destinationOffset. For
        // example, start 2 and end 5 copy 3 ints. System.arraycopy rejects bad ranges.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyObjects(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        Objects.requireNonNull(source, "<this>");
        Objects.requireNonNull(destination, "destination");
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    // Bits 2, 4 and 8 of the mask replace the offset, start and end with their defaults.
    public static void copyObjectsWithDefaults(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int defaultsMask) {
        if((defaultsMask & 2) != 0) {
            destinationOffset = 0;
        }

        if((defaultsMask & 4) != 0) {
            startIndex = 0;
        }

        if((defaultsMask & 8) != 0) {
            // With mask 14 (2 | 4 | 8), the whole source is copied to destination index 0.
            endIndex = source.length;
        }

        CommonUtils.copyObjects(source, destination, destinationOffset, startIndex, endIndex);
    }

    public static Object[] copyOfRangeObjects(Object[] source, int fromIndex, int toIndex) {
        Objects.requireNonNull(source, "<this>");
        int length = source.length;
        // Only a toIndex past the end gets this message. A negative or reversed range falls
        // through to Arrays.copyOfRange, which throws its own exception.
        if(toIndex > length) {
            StringBuilder message = new StringBuilder();
            message.append("toIndex (");
            message.append(toIndex);
            message.append(") is greater than size (");
            message.append(length);
            message.append(").");
            throw new IndexOutOfBoundsException(message.toString());
        }

        Object[] result = Arrays.copyOfRange(source, fromIndex, toIndex);
        Objects.requireNonNull(result, "copyOfRange(this, fromIndex, toIndex)");
        return result;
    }

    /**
     * Any failure, including a null cursor dereferenced inside the try, is logged and reported as
     * false. The cursor is closed on every path.
     */
    public static boolean documentExists(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{"document_id"}, null, null, null);
            if(cursor.getCount() > 0) {
                return true;
            }

            return false;
        }
        catch(Exception exception) {
            Log.w("DocumentFile", "Failed query: " + exception);
            return false;
        }
        finally {
            CommonUtils.closeQuietly(cursor);
        }
    }

    public static void fillObjects(Object[] array, Object element, int fromIndex, int toIndex) {
        Objects.requireNonNull(array, "<this>");
        // Every slot in [fromIndex, toIndex) receives the same element reference.
        Arrays.fill(array, fromIndex, toIndex, element);
    }

    /**
     * A lone key without '=' is stored with an empty value. A value that becomes empty after
     * decoding and trimming is stored as null. A pair with an empty key or empty raw value fails.
     */
    public static PkeyChallenge parsePKeyAuthHeader(String headerValue, String submitUrl) throws UnsupportedEncodingException, AuthException {
        String key;
        if(StringUtils.isEmpty(headerValue)) {
            throw new MissingParameterException("headerValue");
        }

        if(!StringUtils.isPKeyAuthHeader(headerValue)) {
            throw new AuthException(AuthErrorCode.DEVICE_CERTIFICATE_REQUEST_INVALID, headerValue);
        }

        // Skips the first 8 characters, the length of "PKeyAuth", before splitting the parameters
        // on commas.
        headerValue = headerValue.substring(8);
        ArrayList entries = StringUtils.split(headerValue, ',');
        HashMap params = new HashMap();
        for(Object entry: entries) {
            ArrayList keyValue = StringUtils.split(((String)entry), '=');
            if(keyValue.size() != 2 || StringUtils.isEmpty(((String)keyValue.get(0))) || StringUtils.isEmpty(((String)keyValue.get(1)))) {
                if(keyValue.size() == 1 && !StringUtils.isEmpty(((String)keyValue.get(0)))) {
                    key = URLDecoder.decode(((String)keyValue.get(0)), "UTF-8").trim();
                    params.put(key, URLDecoder.decode("", "UTF-8"));
                }
                else {
                    throw new AuthException(AuthErrorCode.DEVICE_CERTIFICATE_REQUEST_INVALID, headerValue);
                }
            }
            else {
                String decodedKey = URLDecoder.decode(((String)keyValue.get(0)), "UTF-8");
                String decodedValue = URLDecoder.decode(((String)keyValue.get(1)), "UTF-8");
                String trimmedKey = decodedKey.trim();
                String value = decodedValue.trim();
                if(!StringUtils.isEmpty(value)) {
                    // Quotes are removed anywhere in the value, not only at its ends.
                    value = value.replace("\"", "");
                }
                else {
                    value = null;
                }

                params.put(trimmedKey, value);
            }
        }

        // Passing false means SubmitUrl and CertAuthorities are not required here, because the
        // submit URL comes from the caller.
        CommonUtils.validateChallengeParams(params, false);
        if(StringUtils.isEmpty(((String)params.get("Nonce")))) {
            String lowerCaseNonce = (String)params.get("Nonce".toLowerCase(Locale.US));
        }

        Log.i("ChallengeResponseBuilder:getChallengeRequestFromHeader", "Device is not workplace joined. ");
        String version = (String)params.get("Version");
        String context = (String)params.get("Context");
        PkeyChallenge resp = new PkeyChallenge();
        resp.submitUrl = submitUrl;
        // Context and Version are echoed back quoted. A null value, which is possible after the
        // trimming above, appears as the text null.
        resp.authHeader = "PKeyAuth Context=\"" + context + "\",Version=\"" + version + "\"";
        resp.submitUrl = submitUrl;
        return resp;
    }

    /**
     * In the redirect form, all five parameters are required, and the submit URL is read from the
     * parameters instead of being passed in.
     */
    public static PkeyChallenge parseChallengeRequest(String redirectUri) throws AuthException {
        if(StringUtils.isEmpty(redirectUri)) {
            throw new MissingParameterException("redirectUri");
        }

        HashMap params = StringUtils.parseParams(redirectUri);
        CommonUtils.validateChallengeParams(params, true);
        if(StringUtils.isEmpty(((String)params.get("Nonce")))) {
            String lowerCaseNonce = (String)params.get("Nonce".toLowerCase(Locale.US));
        }

        String certAuthorities = (String)params.get("CertAuthorities");
        Log.println(Log.INFO, "ChallengeResponseBuilder:getChallengeRequest", "Get cert authorities. " + "Authorities: " + certAuthorities);
        StringUtils.parseCertAuthorities(certAuthorities);
        String version = (String)params.get("Version");
        String submitUrl = (String)params.get("SubmitUrl");
        String context = (String)params.get("Context");
        PkeyChallenge resp = new PkeyChallenge();
        resp.submitUrl = submitUrl;
        resp.authHeader = "PKeyAuth Context=\"" + context + "\",Version=\"" + version + "\"";
        resp.submitUrl = submitUrl;
        return resp;
    }

    public static HashMap bundleToMap(y_2 source) throws JSONException {
        HashMap map = new HashMap();
        // Null or empty text in source.b gives an empty map. Malformed JSON throws JSONException.
        String json = (String)source.b;
        if(!TextUtils.isEmpty(json)) {
            JSONObject jsonObject = new JSONObject(json);
            Iterator iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                Object key = iterator.next();
                map.put(((String)key), jsonObject.getString(((String)key)));
            }
        }

        return map;
    }

    public static String getCallerTrace() {
        // Index 0 of a fresh stack trace is this method and index 1 is its caller. The output
        // looks like ".(Foo.java:42) bar()".
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        StringBuilder trace = new StringBuilder(".(");
        trace.append(caller.getFileName());
        trace.append(":");
        trace.append(caller.getLineNumber());
        trace.append(") ");
        trace.append(caller.getMethodName());
        trace.append("()");
        return trace.toString();
    }

    public static String getCallerLocation() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        StringBuilder location = new StringBuilder(".(");
        location.append(caller.getFileName());
        location.append(":");
        location.append(caller.getLineNumber());
        location.append(")");
        return location.toString();
    }

    public static String getResourceName2(Context context, int resourceId) {
        try {
            // An id of -1 gives "UNKNOWN". Any lookup failure falls through to a string built from
            // "?" and the id.
            return resourceId == -1 ? "UNKNOWN" : context.getResources().getResourceEntryName(resourceId);
        }
        catch(Exception ignored) {
        }

        return app.onvif.StringUtils.appendInt(resourceId, "?");
    }

    public static String getViewResourceName(View view) {
        try {
            // A view without a resolvable id entry, such as one with no id, gives "UNKNOWN".
            return view.getContext().getResources().getResourceEntryName(view.getId());
        }
        catch(Exception ignored) {
            return "UNKNOWN";
        }
    }

    public static HashMap jsonToMap(String json) throws JSONException {
        HashMap map = new HashMap();
        if(!StringUtils.isEmpty(json)) {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, jsonObject.getString(key));
            }
        }

        return map;
    }

    public static void parseJsonListMap(String json) {
        try {
            HashMap map = new HashMap();
            if(!StringUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iterator = jsonObject.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    ArrayList values = new ArrayList();
                    // Each value must itself be JSON array text, and its elements are stored as
                    // strings.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString(key));
                    for(int index = 0; index < jsonArray.length(); ++index) {
                        values.add(jsonArray.get(index).toString());
                    }

                    map.put(key, values);
                }
            }
        }
        catch(Throwable throwable) {
            // Any failure, including JSONException, leaves this method unchecked through
            // sneakyThrow.
            throw CommonUtils.<RuntimeException>sneakyThrow(throwable);
        }
    }

    public static long queryLong(Context context, Uri uri, String column) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{column}, null, null, null);
            // No row, a SQL NULL and any failure all return 0, so a stored zero cannot be told
            // apart from these cases.
            if(!cursor.moveToFirst() || cursor.isNull(0)) {
                return 0L;
            }

            return cursor.getLong(0);
        }
        catch(Exception exception) {
            Log.w("DocumentFile", "Failed query: " + exception);
            return 0L;
        }
        finally {
            CommonUtils.closeQuietly(cursor);
        }
    }

    public static String queryString(Context context, Uri uri, String column) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{column}, null, null, null);
            // No row, a SQL NULL and any failure all return null.
            if(!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }

            return cursor.getString(0);
        }
        catch(Exception exception) {
            Log.w("DocumentFile", "Failed query: " + exception);
            return null;
        }
        finally {
            CommonUtils.closeQuietly(cursor);
        }
    }

    public static TypedValue resolveAttribute2(Context context, int attribute) {
        TypedValue value = new TypedValue();
        // true resolves references down to their final value. A null result means the theme has no
        // value for the attribute.
        return context.getTheme().resolveAttribute(attribute, value, true) ? value : null;
    }

    public static boolean getBooleanAttribute(Context context, int attribute, boolean defaultValue) {
        TypedValue value = CommonUtils.resolveAttribute2(context, attribute);
        // Type 18 is TypedValue.TYPE_INT_BOOLEAN. Any other type, or an unresolved attribute,
        // yields the default.
        return value == null || value.type != TypedValue.TYPE_INT_BOOLEAN ? defaultValue : value.data != 0;
    }

    public static int getMinTouchTargetSize(Context context) {
        TypedValue value = CommonUtils.resolveAttribute2(context, R.attr.minTouchTargetSize);
        // Type 5 is TypedValue.TYPE_DIMENSION. Any other type falls back to the library dimension
        // resource.
        if(value != null && value.type == TypedValue.TYPE_DIMENSION) {
            return (int)value.getDimension(context.getResources().getDisplayMetrics());
        }

        return (int)context.getResources().getDimension(R.dimen.mtrl_min_touch_target_size);
    }

    public static TypedValue requireThemeAttribute(int attribute, Context context, String componentName) {
        TypedValue value = CommonUtils.resolveAttribute2(context, attribute);
        if(value == null) {
            throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", componentName, context.getResources().getResourceName(attribute)));
        }

        return value;
    }

    public static HashMap parseUrlEncoded(String data) {
        HashMap params = new HashMap();
        if(!StringUtils.isEmpty(data)) {
            StringTokenizer tokenizer = new StringTokenizer(data, "&");
            while(tokenizer.hasMoreTokens()) {
                // split drops trailing empties, so "a=" gives a single part and an empty value.
                // For example, "a=1&b&c=x=y&=2" yields {a=1, b=""}: three parts are dropped, and
                // so are empty keys. Later duplicates overwrite earlier ones.
                String[] keyValue = tokenizer.nextToken().split("=");
                String key;
                String value;
                if(keyValue.length == 2) {
                    try {
                        key = URLDecoder.decode(keyValue[0].trim(), "UTF-8");
                        value = URLDecoder.decode(keyValue[1].trim(), "UTF-8");
                    }
                    catch(UnsupportedEncodingException unsupportedEncodingException) {
                        Log.w("g:urlFormDecodeData", "Encoding format is not supported", unsupportedEncodingException);
                        continue;
                    }
                }
                else if(keyValue.length == 1) {
                    try {
                        key = URLDecoder.decode(keyValue[0].trim(), "UTF-8");
                        value = "";
                    }
                    catch(UnsupportedEncodingException unsupportedEncodingException) {
                        Log.w("g:urlFormDecodeData", "Encoding format is not supported", unsupportedEncodingException);
                        continue;
                    }
                }
                else {
                    value = null;
                    key = null;
                }

                if(!StringUtils.isEmpty(key)) {
                    params.put(key, value);
                }
            }
        }

        return params;
    }

    public static void validateChallengeParams(HashMap params, boolean requireRedirectParams) throws AuthException {
        // Nonce is also accepted in lower case, but the other names must match case exactly.
        if(!params.containsKey("Nonce") && !params.containsKey("Nonce".toLowerCase(Locale.US))) {
            throw new AuthException(AuthErrorCode.DEVICE_CERTIFICATE_REQUEST_INVALID, "Nonce");
        }

        if(!params.containsKey("Version")) {
            throw new AuthException(AuthErrorCode.DEVICE_CERTIFICATE_REQUEST_INVALID, "Version");
        }

        if(requireRedirectParams && !params.containsKey("SubmitUrl")) {
            throw new AuthException(AuthErrorCode.DEVICE_CERTIFICATE_REQUEST_INVALID, "SubmitUrl");
        }

        if(!params.containsKey("Context")) {
            throw new AuthException(AuthErrorCode.DEVICE_CERTIFICATE_REQUEST_INVALID, "Context");
        }

        if(requireRedirectParams && !params.containsKey("CertAuthorities")) {
            throw new AuthException(AuthErrorCode.DEVICE_CERTIFICATE_REQUEST_INVALID, "CertAuthorities");
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
