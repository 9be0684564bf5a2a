/*
 * Serves many unrelated callback interfaces through one untyped delegate. The constructor or
 * factory used fixes the delegate's runtime type, and each method casts delegate to the type it
 * needs. A helper therefore works only through the methods that match how it was built. Static
 * toList and toMap turn org.json trees into nested collections, which getMessage uses, and
 * getPreferences loads its preference file and caches it in delegate.
 */
package app.ui;

import F0.e_2;

import Y4.J0_2;

import Z4.F3_2;
import Z4.J2_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk;

import com.google.android.material.behavior.SwipeDismissBehavior;

import f5.c_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import l2.B_2;
import l2.z_2;

import m2.g_2;
import m2.i_2;
import m2.q_2;

import n.n_2;
import n.s;

import n8.O_2;
import n8.f_2;

import o0.m_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v.l_2;

import w.h_2;

import x.d_2;

public class PluginHelper implements q_2, i4.b_2, f_2, n_2, c_2 {
    public static PluginHelper instance;
    /**
     * Its type varies by use: an o.h_2 for the menu callbacks, a SwipeDismissBehavior for b, and
     * an Activity for the image picker preference methods.
     */
    public Object delegate;

    public PluginHelper() {
    }

    /**
     * Kind 6 wraps a new array of 16 m_2 in e_2, and kind 15 stores the looked-up quirk. Any other
     * kind builds i_2 on API 26 or newer, else m2.h_2; both are given this helper.
     */
    public PluginHelper(int kind) {
        switch (kind) {
            case 6:
                this.delegate = new e_2(new m_2[16]);
                break;
            case 15:
                ExtraSupportedSurfaceCombinationsQuirk quirk = (ExtraSupportedSurfaceCombinationsQuirk) y.a_2.a.o(ExtraSupportedSurfaceCombinationsQuirk.class);
                this.delegate = quirk;
                break;
            default:
                if (Build.VERSION.SDK_INT >= 26) {
                    this.delegate = new i_2(this);
                    return;
                } else {
                    this.delegate = new m2.h_2(this);
                    return;
                }
        }
    }

    /**
     * API 30 or newer uses B_2 with its b also set to the view; older versions use z_2.
     */
    public PluginHelper(View view) {
        if (Build.VERSION.SDK_INT >= 30) {
            B_2 compat = new B_2(view);
            compat.b = view;
            this.delegate = compat;
            return;
        }
        this.delegate = new z_2(view);
    }

    public PluginHelper(Object obj) {
        this.delegate = obj;
    }

    /**
     * Returns a new helper wrapping the profiles in x.c_2 only on API 33 or newer, and only when
     * the characteristics report them. Otherwise it returns d_2.a.
     */
    public static PluginHelper fromCharacteristics(h_2 characteristics) {
        int sdkInt = Build.VERSION.SDK_INT;
        PluginHelper helper = null;
        if (sdkInt >= 33) {
            DynamicRangeProfiles profiles = (DynamicRangeProfiles) characteristics.a(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (profiles != null) {
                J2_2.g(sdkInt >= 33, "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.");
                helper = new PluginHelper(new x.c_2(profiles));
            }
        }
        if (helper != null) {
            return helper;
        }
        return d_2.a;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PluginHelper getInstance() {
        if (instance == null) {
            instance = new PluginHelper();
        }
        return instance;
    }

    /**
     * Recurses into nested values, so [1,{"a":[2]}] becomes a list of 1 and a map from a to a list
     * of 2. Other values are added as they are, and an empty array gives an empty list.
     */
    public static ArrayList toList(JSONArray jsonArray) throws JSONException {
        ArrayList arrayList = new ArrayList();
        for (int index = 0; index < jsonArray.length(); index++) {
            Object obj = jsonArray.get(index);
            if (obj instanceof JSONArray) {
                obj = toList((JSONArray) obj);
            } else if (obj instanceof JSONObject) {
                obj = toMap((JSONObject) obj);
            }
            arrayList.add(obj);
        }
        return arrayList;
    }

    /**
     * Same conversion for objects; the result is a HashMap, so key order is not kept.
     */
    public static HashMap toMap(JSONObject jsonObject) throws JSONException {
        HashMap hashMap = new HashMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            Object obj = jsonObject.get(next);
            if (obj instanceof JSONArray) {
                obj = toList((JSONArray) obj);
            } else if (obj instanceof JSONObject) {
                obj = toMap((JSONObject) obj);
            }
            hashMap.put(next, obj);
        }
        return hashMap;
    }

    /**
     * For an s menu, first calls c(false) on its v.j(), then passes menu and closeAll on to the
     * delegate's e callback when one is set.
     */
    @Override
    public void a(n.h_2 menu, boolean closeAll) {
        if (menu instanceof s) {
            s subMenu = (s) menu;
            subMenu.v.j().c(false);
        }
        n_2 callback = ((o.h_2) this.delegate).e;
        if (callback != null) {
            callback.a(menu, closeAll);
        }
    }

    /**
     * Returns false when the behavior's r rejects the view; otherwise shifts the view one width
     * sideways and makes it fully transparent.
     */
    @Override
    public boolean b(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.delegate;
        if (!swipeDismissBehavior.r(view)) {
            return false;
        }
        boolean isRtl = view.getLayoutDirection() == 1;
        int swipeDirection = swipeDismissBehavior.d;
        // The view moves left when d is 0 in right-to-left layout or 1 in left-to-right layout,
        // and right otherwise. For example, a 300-pixel left-to-right view with d 0 moves by +300.
        boolean towardsLeft = (swipeDirection == 0 && isRtl) || (swipeDirection == 1 && !isRtl);
        view.offsetLeftAndRight((towardsLeft ? -1 : 1) * view.getWidth());
        view.setAlpha(0.0f);
        return true;
    }

    public void addExtraData(int virtualViewId, g_2 info, String key, Bundle arguments) {
    }

    /**
     * Removes every entry in the image picker preference file; delegate must be an Activity.
     */
    public void clearCache() {
        SharedPreferences.Editor edit = ((Activity) this.delegate).getSharedPreferences("flutter_image_picker_shared_preference", 0).edit();
        edit.clear().apply();
    }

    public g_2 createNodeInfo(int virtualViewId) {
        return null;
    }

    public g_2 findFocus(int focus) {
        return null;
    }

    /**
     * Returns false for the presenter's own c menu. Any other menu must be an s with a non-null w,
     * or the cast or getClass call throws. The e callback then decides, and the result is false
     * when no callback is set.
     */
    @Override
    public boolean g(n.h_2 menu) {
        o.h_2 presenter = (o.h_2) this.delegate;
        if (menu == presenter.c) {
            return false;
        }
        ((s) menu).w.getClass();
        presenter.getClass();
        n_2 callback = presenter.e;
        if (callback != null) {
            return callback.g(menu);
        }
        return false;
    }

    /**
     * Reads the package name from the Context in the delegate's a field and throws rather than
     * return null.
     */
    @Override
    public Object get() {
        String packageName = ((Context) ((A5.f_2) this.delegate).a).getPackageName();
        if (packageName != null) {
            return packageName;
        }
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }


    /**
     * Each call lowers the delegate latch by one.
     */
    @Override
    public void h(f5.h_2 task) {
        ((CountDownLatch) this.delegate).countDown();
    }
    /**
     * Loads the messaging preference file on first use and keeps it in delegate, so later calls
     * reuse the same object.
     */
    public SharedPreferences getPreferences() {
        SharedPreferences sharedPreferences;
        if (((SharedPreferences) this.delegate) == null) {
            delegate = F3_2.a.getSharedPreferences("io.flutter.plugins.firebase.messaging", 0);
        }
        sharedPreferences = ((SharedPreferences) delegate);
        return sharedPreferences;
    }
    /**
     * The JSON stored under key becomes a map with a to entry set to key, wrapped under message,
     * so {"x":1} stored at k yields {message={x=1, to=k}}. Returns null when nothing is stored or
     * parsing fails.
     */
    public HashMap getMessage(String key) {
        String string = getPreferences().getString(key, null);
        if (string == null) {
            return null;
        }
        try {
            HashMap<String, Object> hashMap = new HashMap<>(1);
            HashMap map = toMap(new JSONObject(string));
            map.put("to", key);
            hashMap.put("message", map);
            return hashMap;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Completes the delegate with the successful response.
     */
    @Override
    public void k(n8.c_2 call, O_2 response) {
        ((n8.g_2) this.delegate).complete(response);
    }

    /**
     * Completes the delegate exceptionally with the error.
     */
    @Override
    public void p(n8.c_2 call, Throwable error) {
        ((n8.g_2) this.delegate).completeExceptionally(error);
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    /**
     * Deletes the stored message, then strips the key followed by a comma from notification_ids,
     * so a,b, becomes a, for key b. An empty list is not rewritten.
     */
    public void removeMessage(String key) {
        getPreferences().edit().remove(key).apply();
        String string = getPreferences().getString("notification_ids", "");
        if (!string.isEmpty()) {
            string = string.replace(key.concat(","), "");
            getPreferences().edit().putString("notification_ids", string).apply();
        }
    }

    /**
     * Writes only the non-null arguments, so earlier values for the others stay stored. Paths go
     * into a HashSet, which drops duplicates and order.
     */
    public void saveResult(String errorCode, String errorMessage, ArrayList paths) {
        SharedPreferences.Editor editor = ((Activity) delegate).getSharedPreferences("flutter_image_picker_shared_preference", 0).edit();
        if (paths != null) {
            editor.putStringSet("flutter_image_picker_image_path", new HashSet(paths));
        }
        if (errorCode != null) {
            editor.putString("flutter_image_picker_error_code", errorCode);
        }
        if (errorMessage != null) {
            editor.putString("flutter_image_picker_error_message", errorMessage);
        }
        editor.apply();
    }

    /**
     * Returns false when no quirk is held. Otherwise, below API 28 the compared value is 0, which
     * is not 5 and so gives true; on API 28 or newer the result of l_2.r on the quirk's a decides.
     * The answer is logged before returning.
     */
    public boolean shouldUseFlashModeTorch() {
        TorchFlashRequiredFor3aUpdateQuirk torchFlashRequiredFor3aUpdateQuirk = (TorchFlashRequiredFor3aUpdateQuirk) this.delegate;
        boolean useTorch = false;
        if (torchFlashRequiredFor3aUpdateQuirk != null) {
            useTorch = (Build.VERSION.SDK_INT < 28 ? 0 : l_2.r(torchFlashRequiredFor3aUpdateQuirk.a, 5)) != 5;
        }
        J0_2.a("UseFlashModeTorchFor3aUpdate", "shouldUseFlashModeTorch: " + useTorch);
        return useTorch;
    }
}
