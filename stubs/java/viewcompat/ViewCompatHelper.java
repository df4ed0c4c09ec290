// Stand-in for androidx.core's WindowInsetsAnimationCompat.Impl21.dispatchOnStart (library internal, not public): tells a view that an insets animation starts.
package viewcompat;

import android.view.View;

import app.http.WebViewHolder;

public final class ViewCompatHelper {
    // The platform delivers insets animations itself (API 30+), so no view of this app waits for
    // this start: the view is only asked to lay out again for the new insets.
    public static void dispatchAnimationStart(View view, WebViewHolder animation) {
        view.requestApplyInsets();
    }
}
