package model;

import com.google.gson.p_2;

import json.JsonName;

/**
 * Base for entities with a JSON "name" field. The raw-object callback ignores its input.
 */
public abstract class NamedEntity implements com.onedrive.sdk.serializer.b_2 {
    @JsonName("name")
    public String name;

    @Override
    public final void a(p_2 rawObject) {
    }
}
