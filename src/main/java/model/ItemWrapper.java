package model;

import items.Item;
import com.google.gson.annotations.SerializedName;

/**
 * Base for types whose JSON nests an "item" object mapped to Item.
 */
public abstract class ItemWrapper {
    @SerializedName("item")
    public Item item;
}
