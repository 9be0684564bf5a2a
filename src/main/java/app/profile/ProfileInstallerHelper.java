/*
 * A single class serves many unrelated callback interfaces, and the int fixed at construction
 * picks what some methods do: kind 9 makes b create a Cipher, kind 21 makes j build an h_2, and
 * kind 6 changes toString. Other methods do not depend on kind: they map installer result codes to
 * log lines, query a loader in two steps, and unwrap a task's Bundle or turn a failed task into an
 * IOException. The t0_2 constructor checks and fills in target class and target name options
 * before use.
 */
package app.profile;

import B6.h_2;

import C.y_2;

import E.b_2;

import E7.g_2;

import I.L0_2;
import I.W0_2;
import I.r_2;
import I.t0_2;
import I.v_2;
import I.w_2;
import I.x_2;

import K4.c_2;
import K4.e_2;

import L6.i_2;

import M.l_2;

import W5.j_2;

import Z4.J2_2;

import android.content.Context;
import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import f0.t_2;

import h3.d_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import k7.m_2;
import k7.n_2;
import k7.o_2;

import v.r0_2;

public final class ProfileInstallerHelper implements
    b_2,
    x_2,
    e_2,
    g_2,
    j_2,
    d_2,
    n_2,
    f5.a_2,
    b6.d_2 {
    
    public static ProfileInstallerHelper lazyInstance;
    /**
     * Built with kind 19, so b yields a Signature, j yields an A6.b_2 and toString falls back to
     * the Object form.
     */
    public static final ProfileInstallerHelper defaultInstance = new ProfileInstallerHelper(19);
    
    /**
     * Read by b, j and toString; the t0_2 constructor sets it to 1 and the o5.c_2 constructor sets
     * it to 16.
     */
    public final int kind;
    
    public ProfileInstallerHelper(int kind) {
        this.kind = kind;
    }

    // Lazily allocates the shared scratch buffer held in t_2.s
    public static final float[] scratchFloats() {
      float[] scratchFloats = t_2.s;
      // The first call stores a new 91-element array in t_2.s, and later calls return that same
      // shared array.
      return scratchFloats == null ? (t_2.s = new float[91]) : scratchFloats;
    }

    public static final CharSequence toCharSequence(Object obj) {
    Objects.requireNonNull(obj);
    // A CharSequence is returned as it is, and anything else becomes its toString(); null fails at
    // requireNonNull.
    return obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
    }

    
    /**
     * Every element must be Serializable, or writeObject throws an IOException, which is rethrown
     * unchecked.
     */
    public String serializeToBase64(List data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            // Flushing pushes buffered object-stream bytes into bos before toByteArray reads them.
            oos.flush();
            return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * These getters return fixed placeholder values: UNKNOWN enums, W0_2.b, a timestamp of -1 and
     * a null capture result.
     */
    @Override public r_2 i() { return r_2.UNKNOWN; }
    @Override public v_2 f() { return v_2.UNKNOWN; }
    @Override public w_2 c() { return w_2.UNKNOWN; }

    @Override
    public long getTimestamp() {
        return -1L;
    }
    
    @Override public I.t_2 o() { return I.t_2.UNKNOWN; }

    @Override public W0_2 a() { return W0_2.b; }

    @Override
    public CaptureResult l() {
        return null;
    }
    
    @Override public Object b(String algorithm, Provider provider)
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        // A null provider uses the platform's default provider lookup for the algorithm.
        switch (this.kind) {
            case 9:
                return provider != null
                        ? Cipher.getInstance(algorithm, provider)
                        : Cipher.getInstance(algorithm);
            default:
                return provider != null
                        ? Signature.getInstance(algorithm, provider)
                        : Signature.getInstance(algorithm);
        }
    }

    /**
     * Every call is answered with a null result, whatever the method, so r must be an i_2.
     */
    @Override public void onMethodCall(m_2 c, o_2 r) {
        ((i_2) r).c(null);
    }

    @Override public void k() { Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"); }

    @Override
    public K4.d_2 g(Context context, String name, c_2 loader) {
        K4.d_2 r = new K4.d_2();
        // A nonzero value from d returns at once with c = 1, and f is never called.
        r.b = loader.d(context, name, true);
        if (r.b != 0) {
            r.c = 1;
            return r;
        }
        r.a = loader.f(context, name);
        if (r.a != 0) {
            // When both lookups give 0, c keeps whatever K4.d_2's constructor set.
            r.c = -1;
        }
        return r;
    }

    @Override
    public boolean h(L0_2 sq) {
        // Always false, whatever the argument.
        return false;
    }

    @Override
    public void e(int code, Serializable data) {
        String name;
        switch (code) {
          case 1: name = "RESULT_INSTALL_SUCCESS"; break;
          case 3: name = "RESULT_UNSUPPORTED_ART_VERSION"; break;
          case 2: name = "RESULT_ALREADY_INSTALLED"; break;
          case 4: name = "RESULT_NOT_WRITABLE"; break;
          case 5: name = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
          case 6: name = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
          case 7: name = "RESULT_IO_EXCEPTION"; break;
          case 8: name = "RESULT_PARSE_EXCEPTION"; break;
          case 10: name = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
          case 11: name = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
          default:
            // Codes not listed here, such as 9, log an empty message.
            name = "";
        }
        // Only codes 6, 7 and 8 log at error level with data cast to Throwable, so data must be a
        // Throwable or null for those codes.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", name, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", name);
        }
    }
    
    @Override public Object j(r0_2 r) {
        switch (this.kind) {
            case 21:
                return new h_2();
            default:
                return new A6.b_2(r.d(ProfileInstallerHelper.class));
        }
    }
    
    @Override
    public String toString() {
        switch (this.kind) {
            case 6:
                return "CompositionErrorContext";
            default:
                return super.toString();
        }
    }
    
    @Override 
    public Object m(f5.h_2 t) throws IOException {
        // For a successful task, its result is cast to Bundle and returned.
        if (t.f()) {
            return (Bundle) t.d();
        }

        // Level 3 is DEBUG, so the detail line appears only when the Rpc tag allows debug output;
        // the exception is thrown either way.
        if (Log.isLoggable("Rpc", 3)) {
            Log.d("Rpc", "Error making request: ".concat(String.valueOf(t.c())));
        }
        throw new IOException("SERVICE_NOT_AVAILABLE", t.c());
    }

    public ProfileInstallerHelper(t0_2 options) {
        this.kind = 1;
        I.g_2 targetClassOption = l_2.I0;
        Class targetClass = (Class) options.g(targetClassOption, null);
        // The message includes this, which with kind 1 prints the default Object form.
        if (targetClass != null && !targetClass.equals(y_2.class)) {
            throw new IllegalArgumentException("Invalid target class configuration for " + this + ": " + targetClass);
        }
        options.p(targetClassOption, y_2.class);
        I.g_2 targetNameOption = l_2.H0;
        // Give the target a unique name when none was configured
        if (options.g(targetNameOption, null) == null) {
            // This produces y_2's canonical name, a dash and a random UUID, so each configuration
            // without a name gets a distinct one.
            options.p(targetNameOption, y_2.class.getCanonicalName() + "-" + UUID.randomUUID());
        }
    }

    public ProfileInstallerHelper(o5.c_2 first, o5.c_2 second) {
        this.kind = 16;
        // Both arguments must be non-null, and neither is kept after construction.
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        J2_2.a(0.0F <= 0.0F);
    }
    
}
