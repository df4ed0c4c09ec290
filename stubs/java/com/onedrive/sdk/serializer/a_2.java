// Stand-in for the OneDrive SDK DefaultSerializer (OneDrive SDK, not served): JSON with gson.
package com.onedrive.sdk.serializer;

import com.google.gson.Gson;

import service.Throttle;

public class a_2 {
    public final Throttle logger;
    public final Gson gson = new Gson();

    public a_2(Throttle logger) {
        this.logger = logger;
    }

    public <T> T deserializeObject(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public String serializeObject(Object object) {
        return gson.toJson(object);
    }
}
