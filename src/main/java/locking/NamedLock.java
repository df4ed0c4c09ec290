package locking;

import java.util.concurrent.ConcurrentHashMap;

import app.input.ViewHelper;

/**
 * A lock held under a name in the ConcurrentHashMap of a ViewHelper(2); release gives the name
 * back.
 */
public class NamedLock {
    public final ViewHelper owner;
    public final String name;

    public NamedLock(ViewHelper owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public void release() {
        ((ConcurrentHashMap) owner.delegate).remove(name, this);
    }
}
