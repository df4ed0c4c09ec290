// Stand-in for kotlinx.coroutines' Symbol (kotlinx.coroutines, not served): a named marker value.
package androidx.emoji2.text;

public final class r_2 {
    public final String name;

    public r_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
