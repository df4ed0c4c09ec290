// Stand-in for a kotlin Continuation (kotlin stdlib, not served): where a suspended call resumes.
package androidx.window.layout;

public interface b0_2 {
    void resumeWith(Object result);
}
