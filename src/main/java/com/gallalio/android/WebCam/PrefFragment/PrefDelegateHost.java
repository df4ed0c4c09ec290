package com.gallalio.android.WebCam.PrefFragment;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.k2;
import androidx.preference.Preference;

import com.google.android.material.internal.i0_2;
import com.google.android.material.internal.j0_2;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.gallalio.android.RTMPPublisher.IErrorCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import l7.TreeVisitor;

import q0.r_2;
import q0.w;
import q0.x1_2;
import q0.y_2;

import r0.q_2;

/**
 * One object serves many callback interfaces, and its behaviour depends on which constructor
 * filled delegate.
 */
public class PrefDelegateHost
  implements androidx.preference.l_2,
            t4.b_2,
            androidx.preference.k_2,
            q_2,
            IErrorCallback,
            LicenseCheckerCallback,
            app.webcam.StringCallback,
            k2,
            TreeVisitor,
            i0_2,
            n1.f_2,
            r_2 {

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
		// The r0.i_2 variant is built only on API 26 and above. Older devices get r0.h_2.
		delegate = Build.VERSION.SDK_INT >= 26 ? new r0.i_2(this) : new r0.h_2(this);
	}

	public PrefDelegateHost() {
	}

	public PrefDelegateHost(View view) {
		w impl;
		// On API 30 and above y_2 is used, and its h field is set to the view after construction.
		if (Build.VERSION.SDK_INT >= 30) {
			y_2 impl30 = new y_2(view);
			impl = impl30;
			impl30.h = view;
		} else {
			impl = new w(view);
		}
		delegate = impl;
	}

	@Override
	public native boolean b(View paramView);

	@Override
	public native x1_2 l(View paramView,x1_2 paramx1_2,j0_2 paramj0_2);

	public native r0.g_2 r(int paramInt);

	public native String t(String paramString);

	@Override
	public native q0.x1_2 n(View paramView,q0.x1_2 paramx1_2);

	public native String p();

	public native r0.g_2 o(int paramInt);

  public static native String B(ArrayList paramArrayList);

	public static native boolean u(Camera paramCamera);

	public static native void z(ArrayList paramArrayList);

	public native boolean w(int paramInt1,int paramInt2,Bundle paramBundle);

	public static native String s(List paramList,String... paramVarArgs);

	@Override
	public native boolean a(Preference paramPreference,Object paramObject);

	@Override
	public native void h();

	public native Object m(s6.d_2 paramd_2,a6.d_2 paramd_2_2);

	public static native boolean v(Context paramContext,String paramString);

	@Override
	public native boolean d(Preference paramPreference);

	@Override
	public native void k(String paramString);

	@Override
	public native void applicationError(int paramInt);

  @Override
  public native void onError(int paramInt);

	@Override
	public native void e(u4.a_2 paramError);

	@Override
	public native void allow(int paramInt);

	@Override
	public native void dontAllow(int paramInt);

  @Override
  public native void g(int paramInt,j7.q_2 parama);

  @Override
  public native void c(int paramInt,j7.q_2 parama);

  @Override
  public native void i(int paramInt,Object peekLast);

	@Override
	public native void f(String paramString);

  @Override
  public native void j(Object obj);

  public native void y(boolean paramBoolean,Camera paramCamera);

  public native ArrayList x(String paramString);

  public native int q(int index,String value);

  public native String A(String key);
  static {
      // Native method bodies must be bound here, before any native method runs. A call made before
      // binding would throw UnsatisfiedLinkError.
      ApplicazioniCR.registerNativesForClass(1,PrefDelegateHost.class);
		Hidden0.special_clinit_1_350(PrefDelegateHost.class);
	}
}
