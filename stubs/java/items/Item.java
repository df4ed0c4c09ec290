// Stand-in for the OneDrive SDK Item model (OneDrive SDK, not served): the type of the "item"
// object that model.ItemWrapper maps from JSON.
package items;

public class Item {
}
