/*
 * Bundles unrelated helpers that all work through four untyped public slots, first to fourth,
 * whose contents depend on the constructor used. The mode constructor prepares RecyclerView center
 * snapping, a dependency map, or fragment bookkeeping. The four-argument constructor takes ready
 * objects for action-mode wrapping, animation cancelling, a preference click or an HTTP call. Each
 * method casts the slots to the types it expects, so a method called on an instance built for
 * another role fails with ClassCastException or NullPointerException.
 */
package app.onvif;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.appcompat.view.SupportActionModeWrapper;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.os.CancellationSignal;
import androidx.core.util.Pools;
import androidx.emoji2.text.v_2;
import androidx.emoji2.text.y_2;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.OrientationHelper;

import client.ClientException;
import app.http.WebViewHolder;
import metadata.ItemTable;
import metadata.Table;
import request.Request;
import request.ServiceException;
import service.Throttle;
import util.FileUtils;

import com.gallalio.android.WebCam.PrefFragment.FtpVerifyTask;
import com.gallalio.android.WebCam.PrefFragment.QrInputPreference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

public class Credentials implements CancellationSignal.OnCancelListener, Preference.OnPreferenceClickListener {
    public static Credentials instance;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    // The mode selects which set of slots this instance fills.
    public Credentials(int mode) {
        switch (mode) {
            // Mode 4 fills only second. first, the attached RecyclerView, stays null until
            // attachToRecyclerView runs; third and fourth, the cached vertical and horizontal
            // helpers, stay null until the helper getters run.
            case 4:
                second = new RecyclerView.OnScrollListener() {
                    // Snaps once a scroll that moved the list has come to rest.
                    boolean scrolled;

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // The flag is cleared before snapping. The settle scroll that
                        // smoothScrollBy starts then arms the listener again, and its own rest
                        // triggers one more check, which finds a zero distance and stops.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && scrolled) {
                            scrolled = false;
                            snapToTargetExistingView();
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (dx != 0 || dy != 0) scrolled = true;
                    }
                };
                return;
            // In mode 6, second maps each node to its list of dependencies, and visitDependency
            // reads that map.
            case 6:
                first = new Pools.SimplePool(10);
                second = new SimpleArrayMap();
                third = new ArrayList<>();
                fourth = new HashSet<>();
                return;
            case 10:
                first = new ArrayMap();
                second = new SparseArray<>();
                third = new LongSparseArray();
                fourth = new ArrayMap();
                return;
            // The default layout serves fragment bookkeeping: first is the added list, and second
            // maps each tag to its active fragment. fourth stays null.
            default:
                first = new ArrayList<>();
                second = new HashMap<>();
                third = new HashMap<>();
                return;
        }
    }

    /**
     * Reads the item vector in table field 6; table.offset returns 0 for an absent field, which
     * means zero items. Each item's int field 4 becomes a code point in second. The item is then
     * passed to the node in third together with its list length.
     */
    public Credentials(Typeface typeface, Table table) {
        this.fourth = typeface;
        this.first = table;
        this.third = new v_2(1024);
        int listOffset = table.offset(6);
        int itemCount;
        if (listOffset != 0) {
            // The slot holds a relative offset. Adding the slot's own position gives the vector
            // start, and the first int there is the element count. Example: a slot at 40 holding
            // 12 points to 52, and the int at 52 is the count.
            int vectorPosition = listOffset + table.position;
            int vectorStart = ((ByteBuffer) table.buffer).getInt(vectorPosition) + vectorPosition;
            itemCount = ((ByteBuffer) table.buffer).getInt(vectorStart);
        } else {
            itemCount = 0;
        }
        // Two chars per item leave room for a surrogate pair. For 3 items the array has 6 chars,
        // and item 1 writes at indices 2 and 3.
        this.second = new char[itemCount * 2];
        int listOffset2 = table.offset(6);
        int count;
        if (listOffset2 != 0) {
            int vectorPosition = listOffset2 + table.position;
            int vectorStart = ((ByteBuffer) table.buffer).getInt(vectorPosition) + vectorPosition;
            count = ((ByteBuffer) table.buffer).getInt(vectorStart);
        } else {
            count = 0;
        }
        for (int index = 0; index < count; index++) {
            y_2 metadataItem = new y_2(this, index);
            ItemTable item = metadataItem.b();
            int idOffset = item.offset(4);
            // Character.toChars writes one char for a code point below 0x10000 and two otherwise,
            // so the second char of a slot may stay 0. An absent field writes code point 0, and an
            // invalid code point throws IllegalArgumentException.
            Character.toChars(idOffset != 0 ? ((ByteBuffer) item.buffer).getInt(idOffset + item.position) : 0, (char[]) this.second, index * 2);
            ItemTable item2 = metadataItem.b();
            int codepointsOffset = item2.offset(16);
            int codepointsLength;
            if (codepointsOffset != 0) {
                int vectorPosition = codepointsOffset + item2.position;
                int vectorStart = ((ByteBuffer) item2.buffer).getInt(vectorPosition) + vectorPosition;
                codepointsLength = ((ByteBuffer) item2.buffer).getInt(vectorStart);
            } else {
                codepointsLength = 0;
            }
            // An empty or absent list throws IllegalArgumentException and aborts the constructor.
            androidx.core.util.Preconditions.checkArgument(codepointsLength > 0, "invalid metadata codepoint length");
            v_2 rootNode = (v_2) this.third;
            ItemTable item3 = metadataItem.b();
            int codepointsOffset2 = item3.offset(16);
            int codepointsLength2;
            if (codepointsOffset2 != 0) {
                int vectorPosition = codepointsOffset2 + item3.position;
                int vectorStart = ((ByteBuffer) item3.buffer).getInt(vectorPosition) + vectorPosition;
                codepointsLength2 = ((ByteBuffer) item3.buffer).getInt(vectorStart);
            } else {
                codepointsLength2 = 0;
            }
            rootNode.a(metadataItem, 0, codepointsLength2 - 1);
        }
    }

    /**
     * Stores the four objects as given. For example, onPreferenceClick needs a Context, a
     * QrInputPreference and two EditTextPreferences, in that order.
     */
    public Credentials(Object first, Object second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Child center minus parent center along the helper's axis. A child starting at 100 with size
     * 50 is centered at 125. In a 200-wide space with no padding the parent center is 100, so the
     * result is 25, the scroll that centers the child.
     */
    public static int getOffsetFromCenter(View view, OrientationHelper helper) {
        return (helper.getDecoratedMeasurement(view) / 2) + helper.getDecoratedStart(view) - (helper.getStartAfterPadding() + (helper.getTotalSpace() / 2));
    }

    /**
     * The strict comparison keeps the earliest child on a tie, and having no children yields null.
     */
    public static View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        View view = null;
        if (childCount == 0) {
            return null;
        }
        int center = helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
        int closestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < childCount; index++) {
            View child = layoutManager.getChildAt(index);
            int abs = Math.abs(((helper.getDecoratedMeasurement(child) / 2) + helper.getDecoratedStart(child)) - center);
            if (abs < closestDistance) {
                view = child;
                closestDistance = abs;
            }
        }
        return view;
    }

    /**
     * The start-of-input delimiter makes one next() return the whole stream decoded as UTF-8. An
     * empty stream makes next() throw NoSuchElementException. The scanner is left unclosed.
     */
    public static String readStream(InputStream is) {
        Scanner s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.next();
    }

    /**
     * A fragment already in the list throws IllegalStateException. The check runs before the lock,
     * while the add is synchronized on the same list that getAddedFragments locks.
     */
    public void addFragment(Fragment fragment) {
        if (((ArrayList) this.first).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        synchronized ((ArrayList) this.first) {
            ((ArrayList) this.first).add(fragment);
        }
    }

    /**
     * Moves the scroll listener from the previous view to the new one and clears the old view's
     * fling listener. It then snaps at once. Passing the same view does nothing, and passing null
     * only detaches.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        RecyclerView.OnScrollListener scrollListener = (RecyclerView.OnScrollListener) this.second;
        RecyclerView previous = (RecyclerView) this.first;
        if (previous != recyclerView) {
            if (previous != null) {
                previous.removeOnScrollListener(scrollListener);
                previous.setOnFlingListener(null);
            }
            this.first = recyclerView;
            if (recyclerView != null) {
                if (recyclerView.getOnFlingListener() != null) {
                    throw new IllegalStateException("An instance of OnFlingListener already set.");
                }
                recyclerView.addOnScrollListener(scrollListener);
                new Scroller(((RecyclerView) this.first).getContext(), new DecelerateInterpolator());
                snapToTargetExistingView();
            }
        }
    }

    /**
     * Returns {x, y}, with 0 on any axis the layout manager cannot scroll.
     */
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View view) {
        int[] distances = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            distances[0] = getOffsetFromCenter(view, getHorizontalHelper(layoutManager));
        } else {
            distances[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            distances[1] = getOffsetFromCenter(view, getVerticalHelper(layoutManager));
        } else {
            distances[1] = 0;
        }
        return distances;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Passes the QR value and the two edit-text values to FtpVerifyTask as its three strings.
        // Returning false reports the click as not handled.
        new FtpVerifyTask((Context) this.first).execute(new String[]{((QrInputPreference) this.second).value, ((EditTextPreference) this.third).getText(), ((EditTextPreference) this.fourth).getText()});
        return false;
    }

    /**
     * Depth-first ordering that appends each object to list after all of its dependencies. visited
     * holds only the current recursion path, so meeting an object on that path throws
     * RuntimeException for the cycle. Objects already in list are skipped. Example: if a depends
     * on b and b on c, visiting a appends c, then b, then a.
     */
    public void visitDependency(Object obj, ArrayList list, HashSet visited) {
        if (!list.contains(obj)) {
            if (!visited.contains(obj)) {
                visited.add(obj);
                ArrayList dependencies = (ArrayList) ((SimpleArrayMap) this.second).get(obj);
                if (dependencies != null) {
                    int size = dependencies.size();
                    for (int index = 0; index < size; index++) {
                        visitDependency(dependencies.get(index), list, visited);
                    }
                }
                // Leaving the path before appending means a dependency shared by two branches is
                // found in list, not reported as a cycle.
                visited.remove(obj);
                list.add(obj);
                return;
            }
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
    }

    /**
     * An unknown tag and a tag made inactive both give null.
     */
    public Fragment findActiveFragment(String str) {
        Fragment stateManager = (Fragment) ((HashMap) this.second).get(str);
        if (stateManager != null) {
            return stateManager;
        }
        return null;
    }

    /**
     * Scans active fragments in the HashMap's unspecified order and returns the first that has the
     * tag or holds a child with it. Fragments that are not added are not searched inside.
     */
    public Fragment findFragmentByWho(String str) {
        for (Fragment stateManager : (Collection<Fragment>) ((HashMap) this.second).values()) {
            if (stateManager != null) {
                Fragment fragment = stateManager;
                // Fragments are keyed by tag; the search goes on among the fragment's children.
                if (!str.equals(fragment.getTag())) {
                    fragment = fragment.isAdded() ? fragment.getChildFragmentManager().findFragmentByTag(str) : null;
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * Vertical wins when both axes scroll.
     */
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        }
        if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        }
        return null;
    }

    /**
     * The search is linear in the number of cached modes. A new wrapper is built with the Context
     * in second, so repeated calls for one mode get the same wrapper object.
     */
    public SupportActionModeWrapper getActionModeWrapper(androidx.appcompat.view.ActionMode callback) {
        ArrayList arrayList = (ArrayList) this.third;
        int size = arrayList.size();
        // Entries are {mode, wrapper} pairs, matched by the mode's identity.
        for (int index = 0; index < size; index++) {
            Object[] entry = (Object[]) arrayList.get(index);
            if (entry != null && entry[0] == callback) {
                return (SupportActionModeWrapper) entry[1];
            }
        }
        SupportActionModeWrapper newWrapper = new SupportActionModeWrapper((Context) this.second, callback);
        arrayList.add(new Object[] { callback, newWrapper });
        return newWrapper;
    }

    public ArrayList getActiveFragments() {
        ArrayList arrayList = new ArrayList<>();
        for (Fragment stateManager : (Collection<Fragment>) ((HashMap) this.second).values()) {
            if (stateManager != null) {
                arrayList.add(stateManager);
            }
        }
        return arrayList;
    }

    /**
     * Unlike getActiveFragments, this keeps a null for each tag made inactive. makeInactive can
     * add such a key even for a tag that was never active.
     */
    public ArrayList getActiveFragmentList() {
        ArrayList arrayList = new ArrayList<>();
        for (Fragment stateManager : (Collection<Fragment>) ((HashMap) this.second).values()) {
            if (stateManager != null) {
                arrayList.add(stateManager);
            } else {
                arrayList.add(null);
            }
        }
        return arrayList;
    }

    /**
     * Returns the shared immutable empty list when nothing is added. Otherwise it returns a copy
     * taken under the list's lock.
     */
    public List getAddedFragments() {
        List list;
        if (((ArrayList) this.first).isEmpty()) {
            return Collections.emptyList();
        }
        synchronized ((ArrayList) this.first) {
            list = new ArrayList((ArrayList) this.first);
        }
        return list;
    }

    /**
     * Rebuilt only when the layout manager changes; getVerticalHelper caches its own helper in
     * third in the same way.
     */
    public OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper helper = (OrientationHelper) this.fourth;
        if (helper == null || helper.getLayoutManager() != layoutManager) {
            this.fourth = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return (OrientationHelper) this.fourth;
    }

    @Override
    public void onCancel() {
        // Clears the animation on the view in first and ends the ViewGroup's transition for it
        // before the completion runs. fourth appears only in the verbose log.
        View view = (View) this.first;
        view.clearAnimation();
        ((ViewGroup) this.second).endViewTransition(view);
        // third completes the effect that the animation belonged to.
        ((Runnable) this.third).run();
        if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
            Log.v("FragmentManager", "Animation from operation " + this.fourth + " has been cancelled.");
        }
    }

    public OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper helper = (OrientationHelper) this.third;
        if (helper == null || helper.getLayoutManager() != layoutManager) {
            this.third = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return (OrientationHelper) this.third;
    }

    /**
     * If the tag already maps to a fragment, the call returns without a change or a log. Fragments
     * with equal tags share one slot, and so do fragments with null tags, since HashMap accepts a
     * null key.
     */
    public void makeActive(Fragment fragment) {
        String str = fragment.getTag();
        HashMap hashMap = (HashMap) this.second;
        if (hashMap.get(str) != null) {
            return;
        }
        hashMap.put(fragment.getTag(), fragment);
        if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
        }
    }

    /**
     * Puts null instead of removing the key, so whichever fragment holds that tag is dropped and
     * the tag stays in getActiveFragmentList. The log fires only if a fragment was active under
     * that tag.
     */
    public void makeInactive(Fragment fragment) {
        if (((HashMap) this.second).put(fragment.getTag(), null) != null && Log.isLoggable("FragmentManager", Log.VERBOSE)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }
    }

    /**
     * A fresh MenuItemWrapperICS is built on each click, while the action-mode wrapper is cached.
     * menuItem must be a SupportMenuItem.
     */
    public boolean dispatchActionItemClicked(androidx.appcompat.view.ActionMode callback, MenuItem menuItem) {
        return ((ActionMode.Callback) this.first).onActionItemClicked(getActionModeWrapper(callback), new MenuItemWrapperICS((Context) this.second, (SupportMenuItem) menuItem));
    }

    /**
     * One MenuWrapperICS per menu is kept in fourth, so later calls for the same menu pass the
     * same wrapper. menu must be a SupportMenu.
     */
    public boolean dispatchCreateActionMode(androidx.appcompat.view.ActionMode callback, Menu menu) {
        ActionMode.Callback wrappedCallback = (ActionMode.Callback) this.first;
        SupportActionModeWrapper actionModeWrapper = getActionModeWrapper(callback);
        SimpleArrayMap arrayMap = (SimpleArrayMap) this.fourth;
        Menu wrappedMenu = (Menu) arrayMap.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapperICS((Context) this.second, (SupportMenu) menu);
            arrayMap.put(menu, wrappedMenu);
        }
        return wrappedCallback.onCreateActionMode(actionModeWrapper, wrappedMenu);
    }

    /**
     * Uses the serializer in first and an optional interceptor in second. Status 400 or above
     * throws ServiceException, and 204 and 304 give null. A 202 gives a Throttle only when cls is
     * Throttle. A JSON body is deserialized into cls; any other body comes back as an open stream
     * for the caller to close. Other failures are rethrown wrapped in ClientException.
     */
    public Object executeRequest(Request request, Class cls, Object obj) {
        com.onedrive.sdk.serializer.a_2 serializer = (com.onedrive.sdk.serializer.a_2) this.first;
        try {
            WebViewHolder interceptor = (WebViewHolder) this.second;
            if (interceptor != null) {
                interceptor.intercept(request);
            }
            request.getUrl().toString();
            WebViewHolder connectionHolder = new WebViewHolder(request);
            HttpURLConnection httpURLConnection = (HttpURLConnection) connectionHolder.state;
            OutputStream outputStream = null;
            InputStream responseStream = null;
            Object result;
            // Only a parsed JSON response closes the response stream and the connection here.
            boolean closeResponse = false;
            try {
                FileUtils.validate(request.options);
                byte[] body;
                // A byte array is sent as octet-stream as it is, any other object is serialized to
                // JSON, and null sends no body. Both body cases fix the streaming length to the
                // byte count.
                if (obj == null) {
                    body = null;
                } else if (!(obj instanceof byte[])) {
                    body = serializer.serializeObject(obj).getBytes();
                    httpURLConnection.addRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setFixedLengthStreamingMode(body.length);
                } else {
                    body = (byte[]) obj;
                    httpURLConnection.addRequestProperty("Content-Type", "application/octet-stream");
                    httpURLConnection.setFixedLengthStreamingMode(body.length);
                }
                if (body != null) {
                    httpURLConnection.setDoOutput(true);
                    outputStream = httpURLConnection.getOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                    int offset = 0;
                    int min;
                    // Writes chunks of at most 4096 bytes and ends after a zero-length write.
                    // 10000 bytes go out as 4096, 4096, 1808 and then 0.
                    do {
                        min = Math.min(4096, body.length - offset);
                        bufferedOutputStream.write(body, offset, min);
                        offset += min;
                    } while (min > 0);
                    bufferedOutputStream.close();
                }
                String.format("Response code %d, %s", httpURLConnection.getResponseCode(), httpURLConnection.getResponseMessage());
                // The error stream is opened before throwing so that the catch below closes it and
                // disconnects.
                if (httpURLConnection.getResponseCode() >= 400) {
                    responseStream = connectionHolder.getResponseStream();
                    throw ServiceException.create(request, obj, serializer, connectionHolder);
                } else if (httpURLConnection.getResponseCode() == 204 || httpURLConnection.getResponseCode() == 304) {
                    result = null;
                } else if (httpURLConnection.getResponseCode() == 202 && cls == Throttle.class) {
                    String location = (String) connectionHolder.getHeaderFields().get("Location");
                    result = new Throttle(0);
                } else {
                    responseStream = new BufferedInputStream(connectionHolder.getResponseStream());
                    if (!((String) connectionHolder.getHeaderFields().get("Content-Type")).contains("application/json")) {
                        result = responseStream;
                    } else {
                        result = serializer.deserializeObject(readStream(responseStream), cls);
                        closeResponse = true;
                    }
                }
            } catch (Throwable failure) {
                // The connection is dropped only if a response stream was opened. The original
                // throwable is then rethrown.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (responseStream != null) {
                    responseStream.close();
                    httpURLConnection.disconnect();
                }
                throw failure;
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (closeResponse) {
                responseStream.close();
                httpURLConnection.disconnect();
            }
            return result;
        } catch (ServiceException serviceException) {
            Throttle.logError("OneDrive Service exception " + serviceException.getMessage(false), serviceException);
            throw serviceException;
        } catch (Exception exception) {
            ClientException clientException = new ClientException("Error during http request", exception);
            Throttle.logError("Error during http request", clientException);
            throw clientException;
        }
    }

    /**
     * Does nothing when there is no view, no layout manager, no child or no distance to cover.
     */
    public void snapToTargetExistingView() {
        RecyclerView.LayoutManager layoutManager;
        RecyclerView recyclerView = (RecyclerView) this.first;
        if (!(recyclerView == null || (layoutManager = recyclerView.getLayoutManager()) == null)) {
            View snapView = findSnapView(layoutManager);
            if (snapView != null) {
                int[] distances = calculateDistanceToFinalSnap(layoutManager, snapView);
                int distanceX = distances[0];
                if (distanceX != 0 || distances[1] != 0) {
                    recyclerView.smoothScrollBy(distanceX, distances[1]);
                    return;
                }
            }
            return;
        }
    }

    public Credentials() {}
}
