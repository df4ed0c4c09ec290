// Stand-in for the OneDrive SDK IJsonBackedObject (OneDrive SDK, not served): an object built
// from JSON that is handed its raw JSON object after deserialization.
package com.onedrive.sdk.serializer;

import com.google.gson.JsonObject;

public interface b_2 {
    void a(JsonObject rawObject);
}
