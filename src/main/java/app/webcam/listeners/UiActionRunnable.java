/*
 * Runnable that performs one small UI action on its payload, chosen by kind. Kinds 0 and 1
 * register a saved file with the media scanner and toast its message. Kind 2 rewinds a Carousel's
 * motion layout, 3 aborts a ViewDragHelper and 4 resnaps a ViewPager to its current page. Any
 * other kind peeks a DrawerLayout drawer out from an edge, using findDrawer to locate the drawer
 * on an absolute edge.
 */
package app.webcam.listeners;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.constraintlayout.helper.widget.Carousel;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.webcam.AppUtils;

import com.gallalio.android.WebCamPro.R;

public final class UiActionRunnable implements Runnable {
    public final int kind;
    /**
     * Its class depends on kind, and each branch casts to that class.
     */
    public final Object payload;

    public UiActionRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                VideoActivityCallback callback = (VideoActivityCallback) payload;
                AppUtils.scanMediaFile(callback.activity, callback.item);
                // The toast shows the save string followed by the quoted message.
                Toast.makeText(callback.activity, callback.activity.getString(R.string.save) + "\"" + callback.message + "\"", Toast.LENGTH_LONG).show();
                break;
            }
            case 1: {
                VideoActivityCallback callback = (VideoActivityCallback) payload;
                AppUtils.scanMediaFile(callback.activity, callback.item);
                Toast.makeText(callback.activity, callback.activity.getString(R.string.save) + "\"" + callback.message + "\"", Toast.LENGTH_LONG).show();
                break;
            }
            case 2:
                Carousel carousel = (Carousel) payload;
                carousel.motionLayout.setProgress(0.0F);
                break;
            case 3:
                ViewDragHelper helper = (ViewDragHelper) payload;
                helper.abort();
                break;
            case 4:
                ViewPager viewPager = (ViewPager) payload;
                // Setting the current item again without smooth scrolling snaps the pager back to
                // that page at once.
                viewPager.setCurrentItem(viewPager.getCurrentItem(), false);
                break;
            default:
                androidx.drawerlayout.widget.b_2 peekCallback = (androidx.drawerlayout.widget.b_2) payload;
                DrawerLayout drawer = peekCallback.d;
                // The payload's a field holds the edge gravity, its b field gives the edge size
                // and does the slide, and its d field is the drawer layout.
                int peekDistance = peekCallback.b.getEdgeSize();
                boolean leftEdge = peekCallback.a == Gravity.LEFT;
                int childLeft;
                final View drawerView;
                if (leftEdge) {
                    drawerView = findDrawer(drawer, Gravity.LEFT);
                    // The target left keeps peekDistance pixels in view: e.g. a 300 px left drawer
                    // with a 20 px edge goes to -280, and on a 1080 px wide layout a right drawer
                    // goes to 1060.
                    childLeft = (drawerView != null ? -drawerView.getWidth() : 0) + peekDistance;
                } else {
                    drawerView = findDrawer(drawer, Gravity.RIGHT);
                    childLeft = drawer.getWidth() - peekDistance;
                }
                // A drawer moves only if it sits further out than the peek position and is
                // unlocked, so an open or locked drawer is left alone.
                if (drawerView != null && (leftEdge && drawerView.getLeft() < childLeft || !leftEdge && drawerView.getLeft() > childLeft) && drawer.getDrawerLockMode(drawerView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    peekCallback.b.smoothSlideViewTo(drawerView, childLeft, drawerView.getTop());
                    drawer.invalidate();

                    // The drawer on the opposite edge is closed, with animation, so that only one
                    // drawer shows.
                    final View toCloseIndicator = findDrawer(drawer, peekCallback.a == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT);
                    if (toCloseIndicator != null) {
                        drawer.closeDrawer(toCloseIndicator, true);
                    }

                    // Sends one cancel event to every child, so that a touch already in progress
                    // stops.
                    long now = SystemClock.uptimeMillis();
                    final MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                    int count = drawer.getChildCount();
                    for (int i = 0; i < count; ++i) {
                        drawer.getChildAt(i).dispatchTouchEvent(cancelEvent);
                    }
                    cancelEvent.recycle();
                }
                break;
        }

    }

    /**
     * The drawer child whose layout gravity is on the given absolute edge (Gravity.LEFT or
     * Gravity.RIGHT), or null.
     */
    public static View findDrawer(DrawerLayout drawer, int gravity) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View child = drawer.getChildAt(i);
            // getAbsoluteGravity turns START and END into LEFT or RIGHT by layout direction, and
            // the mask drops vertical bits, so LEFT|TOP still matches LEFT; the first match wins.
            int childGravity = GravityCompat.getAbsoluteGravity(
                    ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity, drawer.getLayoutDirection());
            if ((childGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == gravity) return child;
        }
        return null;
    }
}
