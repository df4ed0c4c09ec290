package model;

import items.Item;
import json.JsonName;

/**
 * Base for types whose JSON nests an "item" object mapped to Item.
 */
public abstract class ItemWrapper {
    @JsonName("item")
    public Item item;
}
