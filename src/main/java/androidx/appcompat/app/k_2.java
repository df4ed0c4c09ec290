package androidx.appcompat.app;

/**
 * Choice list handed from the server screen to the HTTP server; kind 2 = preview sizes:
 * b is the selected index (-1 for none) and c the String[] labels.
 */
public final class k_2 {
    public final int a;
    public final int b;
    public final Object c;

    public k_2(int selected, Object labels, int kind) {
        this.b = selected;
        this.c = labels;
        this.a = kind;
    }
}
