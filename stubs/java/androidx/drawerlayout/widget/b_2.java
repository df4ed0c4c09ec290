// Stand-in for DrawerLayout's private drag callback (androidx drawerlayout keeps it private): the edge gravity a, its ViewDragHelper b and the DrawerLayout d.
package androidx.drawerlayout.widget;

import androidx.customview.widget.ViewDragHelper;

public class b_2 {
    public int a;
    public ViewDragHelper b;
    public DrawerLayout d;
}
