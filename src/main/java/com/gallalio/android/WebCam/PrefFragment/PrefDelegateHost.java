package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.k2;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;
import androidx.preference.Preference;

import com.google.android.material.internal.ViewUtils;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.gallalio.android.WebCam.BaseAppActivity;
import com.gallalio.android.RTMPPublisher.IErrorCallback;

import app.webcam.LicenseErrorToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One object serves many callback interfaces, and its behaviour depends on which constructor
 * filled delegate.
 */
public class PrefDelegateHost
  implements Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener,
            IErrorCallback,
            LicenseCheckerCallback,
            app.webcam.StringCallback,
            k2,
            ViewUtils.OnApplyWindowInsetsListener,
            OnApplyWindowInsetsListener {

    /**
     * The runtime type depends on the constructor: an access-ordered map, an accessibility node
     * provider, a view-bound object, or whatever the caller passed. The no-arg constructor leaves
     * it null.
     */
    public Object delegate;
	/**
	 * MODE_WRAPPER and MODE_LRU are both 0, so they cannot be told apart by value.
	 */
	public static final int MODE_WRAPPER = 0;
	public static final int MODE_LRU = 0;

	public PrefDelegateHost(Object paramObject) {
		delegate = paramObject;
	}

	public PrefDelegateHost(int paramInt) {
		// 26 selects the accessibility node provider, any other value an access-ordered map
		if (paramInt != 26) {
			// Capacity 0, load factor 0.75 and access order true make iteration run from least to
			// most recently accessed entry, which is the order needed to evict the oldest.
			delegate = new LinkedHashMap<>(0, 0.75F, true);
			return;
		}
		delegate = new AccessibilityNodeProviderCompat();
	}

	public PrefDelegateHost() {
	}

	public PrefDelegateHost(View view) {
		delegate = view;
	}

	public native boolean b(View paramView);

	@Override
	public native WindowInsetsCompat onApplyWindowInsets(View paramView,WindowInsetsCompat paramx1_2,ViewUtils.RelativePadding paramj0_2);

	public native AccessibilityNodeInfoCompat r(int paramInt);

	public native String t(String paramString);

	@Override
	public native WindowInsetsCompat onApplyWindowInsets(View paramView,WindowInsetsCompat paramx1_2);

	/**
	 * UPnP helper (delegate holds the discovered gateways): the first gateway's external address.
	 */
	public String getExternalIpAddress() {
		final portmap.PortMapper[] mappers = (portmap.PortMapper[]) delegate;
		if (mappers == null) return null;
		for (portmap.PortMapper mapper : mappers) {
			final String ip = mapper.getExternalIp();
			if (ip != null && !ip.isEmpty()) return ip;
		}
		return null;
	}

	public native AccessibilityNodeInfoCompat o(int paramInt);

  public static native String B(ArrayList paramArrayList);

	public static native boolean u(Camera paramCamera);

	public static native void z(ArrayList paramArrayList);

	public native boolean w(int paramInt1,int paramInt2,Bundle paramBundle);

	public static native String s(List paramList,String... paramVarArgs);

	@Override
	public native boolean onPreferenceChange(Preference paramPreference,Object paramObject);

	public native void h();

	public static native boolean v(Context paramContext,String paramString);

	/**
	 * "Get USB camera" entry of the settings (delegate is MainFragment): opens the app store's
	 * search for a USB camera app.
	 */
	@Override
	public boolean onPreferenceClick(Preference paramPreference) {
		final androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) delegate;
		try {
			fragment.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
					android.net.Uri.parse("market://search?q=" + android.net.Uri.encode("USB Camera"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * The camera server's reply to the /size command of a ResolutionClickListener: handled like
	 * the reply to a camera switch (empty: the stream starts again at the new size).
	 */
	@Override
	public void accept(String paramString) {
		new app.webcam.listeners.CommandResponseHandler(((app.webcam.listeners.ResolutionClickListener) delegate).owner.activity, 3).accept(paramString);
	}

	@Override
	public void applicationError(int paramInt) {
		((BaseAppActivity) delegate).runOnUiThread(new LicenseErrorToast(this, paramInt, 1));
	}

  @Override
  public native void onError(int paramInt);

	@Override
	public void allow(int paramInt) {
	}

	@Override
	public void dontAllow(int paramInt) {
		((BaseAppActivity) delegate).runOnUiThread(new LicenseErrorToast(this, paramInt, 0));
	}

  public native void i(int paramInt,Object peekLast);

	/**
	 * Search text of the camera list: filters its entries by title and URL.
	 */
	@Override
	public void f(String paramString) {
		((com.gallalio.android.WebCam.Activities.WebCamActivity) delegate).streamAdapter.getFilter().filter(paramString);
	}

  public native void j(Object obj);

  public native void y(boolean paramBoolean,Camera paramCamera);

  public native ArrayList x(String paramString);

  /**
   * UPnP helper: the external port a gateway forwards to value:index (local address and port),
   * 0 when no gateway has that mapping.
   */
  public int getMappedPort(int index,String value) {
    final portmap.PortMapper[] mappers = (portmap.PortMapper[]) delegate;
    if (mappers == null) return 0;
    for (portmap.PortMapper mapper : mappers) {
      final int port = mapper.getMappedPort(index, value);
      if (port > 0) return port;
    }
    return 0;
  }

  public native String A(String key);
}
