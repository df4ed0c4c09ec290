package model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Base for entities with a JSON "name" field. The raw-object callback ignores its input.
 */
public abstract class NamedEntity implements com.onedrive.sdk.serializer.b_2 {
    @SerializedName("name")
    public String name;

    @Override
    public final void a(JsonObject rawObject) {
    }
}
