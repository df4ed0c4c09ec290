/*
 * Holds one untyped delegate and acts on it according to the method called. Each method casts the
 * delegate to the type it needs, so a helper built for one role throws ClassCastException in
 * another. The int constructor creates a map for keyed locks or a new OneDriveClient, while wrap
 * and the Object constructor accept a delegate that already exists. configure fills in the
 * authenticator, provider and logger that authenticate later reads from the client.
 */
package app.input;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.w;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils;
import com.google.android.material.navigationrail.NavigationRailView;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import service.ServiceProvider;

import accessibility.ViewCommand;

import auth.AuthClient;

import errors.AuthenticationException;

import handler.AuthHandler;

import lookup.EntryHandle;

import locking.LockTimeoutException;
import locking.NamedLock;

import registry.Registry;
import registry.RegistryEntry;

import service.Throttle;

import v4.OneDriveClient;

import imaging.ImageUpdater;

import app.onvif.Credentials;
import watermark.MSAAuthenticator;

public final class ViewHelper implements ViewUtils.OnApplyWindowInsetsListener, ViewCommand{

    public ViewHelper() {
    }

    /**
     * Value 2 selects a ConcurrentHashMap for acquire; every other value, including 0 and
     * negatives, creates a OneDriveClient for configure and authenticate.
     */
    public ViewHelper(int i) {
        switch (i){
            case 2:
                this.delegate = new ConcurrentHashMap();
                break;
            default:
                this.delegate = new OneDriveClient();
                break;
        }
    }

    public ViewHelper(Object obj) {
        this.delegate = obj;
    }

    /**
     * The delegate must be a OneDriveClient; network state is set up once under its lock, then a silent
     * sign-in is tried and an interactive one only when silent yields null or throws.
     */
    public static OneDriveClient authenticate(ViewHelper viewHelper, FragmentActivity activity) {
        ((OneDriveClient) viewHelper.delegate).validate();
        MSAAuthenticator networkInfo = ((OneDriveClient) viewHelper.delegate).authenticator;
        ServiceProvider provider = ((OneDriveClient) viewHelper.delegate).provider;
        Throttle throttle = ((OneDriveClient) viewHelper.delegate).logger;
        // Locking on the shared authenticator lets only the first caller initialise it; later
        // callers find initialized set and keep the first activity, provider and logger.
        synchronized (networkInfo) {
            if (!networkInfo.initialized) {
                networkInfo.provider = provider;
                networkInfo.activity = activity;
                networkInfo.logger = throttle;
                networkInfo.initialized = true;
                networkInfo.authClient = new AuthClient(activity, Arrays.asList("onedrive.readwrite", "wl.offline_access", "wl.signin"));
                // Mode 0 is MODE_PRIVATE; when no userId is stored, getString returns null and the
                // reference holds null.
                SharedPreferences sharedPreferences = ((FragmentActivity) networkInfo.activity).getSharedPreferences("MSAAuthenticatorPrefs", 0);
                ((AtomicReference) networkInfo.userId).set(sharedPreferences.getString("userId", null));
            }
        }
        ServiceProvider silentResult = null;
        // Exceptions from the silent attempt are swallowed, so they fall through to the
        // interactive attempt exactly like a null result.
        try {
            silentResult = ((OneDriveClient) viewHelper.delegate).authenticator.authenticateSilently();
        } catch (Exception ignored) {

        }
        // fall back to interactive sign-in when the silent attempt gave nothing
        if (silentResult == null && ((OneDriveClient) viewHelper.delegate).authenticator.authenticateInteractively() == null) {
            throw new AuthenticationException("Unable to authenticate silently or interactively", (Throwable) null);
        }
        return (OneDriveClient) viewHelper.delegate;
    }
    /**
     * Builds a helper whose delegate is the registry, as getEntry expects.
     */
    public static ViewHelper wrap(Registry registry) {
        ViewHelper viewHelper = new ViewHelper();
        viewHelper.delegate = registry;
        return viewHelper;
    }

    @Override
    public boolean tryCloseDrawer(View view) {
        // Absolute gravity maps START/END onto LEFT/RIGHT for the view's direction: a START drawer
        // in a right-to-left layout resolves to RIGHT and still passes the mask test.
        DrawerLayout drawerLayout = ((DrawerLayout) delegate);
        // Refuses when the view is not a drawer or is locked open; otherwise closes it animated.
        if (!(view.getLayoutParams() instanceof DrawerLayout.LayoutParams)
                || (Gravity.getAbsoluteGravity(((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity, view.getLayoutDirection())
                    & (Gravity.LEFT | Gravity.RIGHT)) == 0
                || drawerLayout.getDrawerLockMode(view) == DrawerLayout.LOCK_MODE_LOCKED_OPEN){
            return false;
        }
        drawerLayout.closeDrawer(view,true);
        return true;
    }

    /**
     * Each null field of wVar is filled with a new object and stored back, so later calls reuse
     * the same instances; the results are then copied into the delegate client.
     */
    public void configure(w wVar){
        MSAAuthenticator networkInfo2 = (MSAAuthenticator) wVar.a;
        ((OneDriveClient) delegate).authenticator = networkInfo2;
        if ((ServiceProvider) wVar.b == null){
            wVar.b = new ServiceProvider(wVar.c());
            ((Throttle) wVar.d).getClass();
        }
        ((OneDriveClient) delegate).provider = (ServiceProvider) wVar.b;
        // Credentials are built from the serializer, auth handler and provider, so those are made
        // first inside this branch; when Credentials already exist, none of them is built here.
        if ((Credentials) wVar.c == null) {
            if ((com.onedrive.sdk.serializer.a_2) wVar.e == null) {
                wVar.e = new com.onedrive.sdk.serializer.a_2(wVar.c());
                ((Throttle) wVar.d).getClass();
            }
            com.onedrive.sdk.serializer.a_2 serializer = (com.onedrive.sdk.serializer.a_2) wVar.e;
            if ((AuthHandler) wVar.f == null) {
                wVar.f = new AuthHandler((MSAAuthenticator) wVar.a, 5, wVar.c());
            }
            AuthHandler authHandler = (AuthHandler) wVar.f;
            if ((ServiceProvider) wVar.b == null) {
                wVar.b = new ServiceProvider(wVar.c());
                ((Throttle) wVar.d).getClass();
            }
            wVar.c = new Credentials(serializer, authHandler, (ServiceProvider) wVar.b, wVar.c());
            ((Throttle) wVar.d).getClass();
        }
        ((OneDriveClient) delegate).httpProvider = (Credentials) wVar.c;
        ((OneDriveClient) delegate).logger = wVar.c();
        // The serializer is still created here when existing Credentials caused the branch above
        // to be skipped.
        if ((com.onedrive.sdk.serializer.a_2) wVar.e == null) {
            wVar.e = new com.onedrive.sdk.serializer.a_2(wVar.c());
            ((Throttle) wVar.d).getClass();
        }
        ((OneDriveClient) delegate).serializer = (com.onedrive.sdk.serializer.a_2) wVar.e;
    }

    /**
     * Returns null for an unknown key; otherwise each call gives a new handle on the shared entry,
     * with a fresh empty item list only when the entry has items.
     */
    public EntryHandle getEntry(String key) {
        Registry registry = (Registry) this.delegate;
        // The unsynchronised read skips locking once the registry is loaded; the second check
        // inside the lock stops two racing threads from both calling load.
        boolean loaded = registry.loaded;
        if (!loaded) {
            synchronized (registry) {
                if (!registry.loaded) {
                    registry.load();
                }
            }
        }
        RegistryEntry entry = (RegistryEntry) registry.entries.get(key);
        if (entry != null) {
            EntryHandle entryHandle = new EntryHandle();
            entryHandle.registry = registry;
            entryHandle.entry = entry;
            if (entry.items != null) {
                entryHandle.items = new ArrayList();
            }
            return entryHandle;
        }
        return null;
    }

    /**
     * Callers need not handle checked exceptions: both failures surface as RuntimeException with
     * the original cause kept.
     */
    public NamedLock lockFor(String fileName) {
        try {
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            return acquire(fileName);
        }catch (LockTimeoutException e2){
            throw new RuntimeException(e2);
        }catch (InterruptedException interruptedException) {
            // Throwing InterruptedException cleared the interrupt flag, so it is restored for code
            // further up the stack.
            Thread.currentThread().interrupt();
            throw new RuntimeException(interruptedException);
        }
    }

    public void applyScale(float f, float f2, float f3) {
        ImageUpdater imageUpdater = (ImageUpdater) delegate;
        // Zooming in needs scale below maxScale and zooming out needs scale above minScale: at
        // scale == maxScale, f = 1.2 is ignored while f = 0.8 is applied; f = 1.0 at either limit
        // is ignored.
        if ((imageUpdater.getScale() < imageUpdater.maxScale || f < 1.0f) && (imageUpdater.getScale() > imageUpdater.minScale || f > 1.0f)) {
            imageUpdater.matrix.postScale(f, f, f2, f3);
            imageUpdater.applyMatrix();
        }
    }

    /**
     * The key stays taken while any lock is mapped to it in the delegate map.
     */
    public NamedLock acquire(String str) throws InterruptedException, LockTimeoutException {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        NamedLock acquiredLock = new NamedLock(this, str);
        // MILLISECONDS.toNanos(Long.MAX_VALUE) saturates to Long.MAX_VALUE, so the elapsed-time
        // check keeps passing and the loop waits until the key is free.
        long nanos = timeUnit.toNanos(Long.MAX_VALUE);
        long nanoTime = System.nanoTime();
        // poll until no other lock is registered under this key
        while (true) {
            // putIfAbsent is atomic, so when several threads race for one key, exactly one of them
            // sees null and gets the lock.
            if (((ConcurrentHashMap) this.delegate).putIfAbsent(str, acquiredLock) == null) {
                return acquiredLock;
            } else if (System.nanoTime() - nanoTime < nanos) {
                // Sleeping 10 ms between polls avoids busy spinning; an interrupt during the sleep
                // throws InterruptedException out of acquire.
                Thread.sleep(10);
            } else {
                throw new LockTimeoutException();
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, ViewUtils.RelativePadding padding) {
        boolean applyTop;
        // Top and bottom take only the system-bar insets; the cutout counts only on the start
        // edge.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        NavigationRailView navigationRailView = (NavigationRailView) this.delegate;
        // Each of these flags overrides fitsSystemWindows when set; null falls back to it. This
        // material version has no such rail attributes, so they are never set.
        Boolean bool = null;
        boolean applyBottom;
        if (bool != null) {
            applyTop = bool.booleanValue();
        } else {
            applyTop = navigationRailView.getFitsSystemWindows();
        }
        if (applyTop) {
            padding.top += systemBars.top;
        }
        Boolean bool2 = null;
        if (bool2 != null) {
            applyBottom = bool2.booleanValue();
        } else {
            applyBottom = navigationRailView.getFitsSystemWindows();
        }
        if (applyBottom) {
            padding.bottom += systemBars.bottom;
        }
        Boolean bool3 = null;
        boolean applyStart = bool3 != null ? bool3.booleanValue() : navigationRailView.getFitsSystemWindows();
        if (applyStart) {
            // In a right-to-left layout the start edge is the physical right, so the right-hand
            // insets are used; for example, left-to-right with bar left 0 and cutout left 48 adds
            // 48 to start.
            boolean rtl = ViewUtils.isLayoutRtl(view);
            int systemBarsLeft = systemBars.left;
            int cutoutLeft = cutout.left;
            int systemBarsRight = systemBars.right;
            int cutoutRight = cutout.right;
            if (rtl) {
                padding.start += Math.max(systemBarsRight, cutoutRight);
            } else {
                padding.start += Math.max(systemBarsLeft, cutoutLeft);
            }
        }
        // Padding is relative, so start and end follow the layout direction; the end edge gets no inset here.
        view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    /**
     * Set by a constructor or by wrap; its runtime type decides which methods can be called
     * without a ClassCastException.
     */
    public Object delegate;
}
