package androidx.appcompat.widget;

/**
 * Query-text listener of a SearchView: f receives each change of the query text.
 */
public interface k2 extends SearchView.OnQueryTextListener {
    void f(String newText);

    @Override
    default boolean onQueryTextChange(String newText) {
        f(newText);
        return true;
    }

    @Override
    default boolean onQueryTextSubmit(String query) {
        return false;
    }
}
