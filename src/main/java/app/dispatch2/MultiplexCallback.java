/*
 * Bundles many unrelated callback bodies in one class: each instance holds a target object and an
 * integer kind, and each interface method casts the target to the type it needs. Only execute, h
 * and v branch on kind; the other methods ignore it, so the target's type must match the method
 * that will be called, or a ClassCastException results. The bodies include a gzip JSON POST with
 * manual redirect handling, SQLite maintenance transactions, task-completion adapters, a key-event
 * reply handler, window-inset propagation, and camera capture futures that return a label string.
 * Instances keep no mutable state of their own; every effect goes through the target.
 */
package app.dispatch2;

import C.C0_2;
import C.J_2;
import C.l0_2;

import I.V_2;
import I.e0_2;
import I.m0_2;
import I.n0_2;

import L.e_2;

import Q1.j_2;

import V6.q_2;

import Y4.J0_2;
import Y4.N6_2;

import Z4.M2_2;
import Z4.N3_2;

import a7.k;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import app.dispatch2.c_2;

import f4.i_2;

import f5.d_2;
import f5.o_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.camera.TaskRunnable;
import app.dispatch.MultiHandler;

import app.view.S_2;
import app.view.f_2;
import app.view.r_2;
import app.view.w0_2;
import app.view.z0;
import app.view.z_2;

import me.didit.sdk.features.document.camera.CameraManager;

import n4.h_2;

import o6.g_2;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import org.json.JSONException;
import org.json.JSONObject;

import s7.m_2;

import t6.G_2;
import t6.I_2;
import t6.w_2;

import v.F_2;
import v.H_2;
import v.K0_2;
import v.K_2;
import v.L_2;
import v.N_2;
import v.l_2;

import z4.u_2;

/**
 * Shared callback object; {@code kind} selects which of the callback bodies runs.
 */
public final class MultiplexCallback implements EventListener.Factory, k7.c_2, o4.b_2, J_2, r_2, f5.c_2, d_2,
        f5.a_2, j_2, L.a_2, m0_2 {
   /**
    * Receiver of every callback; each method casts it to a different type and none checks it for
    * null.
    */
   public final Object target;
   /**
    * Selects the branch in execute, h and v; the other methods never read it.
    */
   public final int kind;

   public MultiplexCallback(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void B(Exception ex) {
      // The exception's message becomes an AUTHORIZE_FAILURE event for the target; the cause and
      // stack trace are not passed on, and a null message stays null.
      m_2 callback = (m_2) target;
      s7.a_2 event = new s7.a_2(s7.c_2.AUTHORIZE_FAILURE, ex.getMessage(), null);
      N3_2.b(callback, event);
   }

   @Override
   public void a(n0_2 imageReader) {
      K0_2 zslControl = (K0_2) target;
      // An IllegalStateException from the reader is logged and swallowed, so this callback never
      // throws; a null image is simply skipped.
      try {
         l0_2 image = imageReader.acquireLatestImage();
         if (image != null) {
            zslControl.c.q(image);
            return;
         }
      } catch (IllegalStateException e) {
         J0_2.c("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
      }
   }

   @Override
   public G5.a_2 apply(Object key) {
      // A null key takes the else branch, because Boolean.TRUE.equals(null) is false.
      Boolean enabled = (Boolean) key;
      L_2 pipeline = (L_2) target;
      if (Boolean.TRUE.equals(enabled)) {
         long timeoutNanos = pipeline.g;
         g_2 checker = new g_2(10);
         // Truncating conversion; for example pipeline.g of 1_500_000_000 ns becomes 1500 ms.
         long timeoutMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos);
         N_2 resultListener = new N_2(checker);
         l_2 control = pipeline.d;
         // The listener is registered on the control first; the task below is attached to its
         // future with control.c as executor, so the listener can be taken off again.
         control.n(resultListener);
         TaskRunnable removeListener = new TaskRunnable(9, control, resultListener);
         Q1.l_2 future = resultListener.b;
         future.b.a(removeListener, control.c);
         // The listener's future is combined with pipeline.c and the millisecond timeout; when the
         // key is not TRUE, a fixed result is returned instead.
         return N6_2.a(new e_2(future, pipeline.c, timeoutMillis, 0));
      }
      return L.m_2.c;
   }

   public I.L_2 b(V4.d_2 request) throws IOException {
      c_2 backend = (c_2) target;
      String tag = M2_2.c("CctTransportBackend");
      boolean loggable = Log.isLoggable(tag, Log.INFO);
      // request.c holds the target URL, request.b an optional API key and request.d the body to
      // encode.
      URL url = (URL) request.c;
      if (loggable) {
         Log.i(tag, String.format("Making request to: %s", url));
      }

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // Connect timeout is fixed at 30 s, while the read timeout comes from backend.g.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(backend.g);
      connection.setDoOutput(true);
      // Redirects are not followed here; a 301, 302 or 307 is returned to the caller with its
      // Location instead.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept-Encoding", "gzip");
      String apiKey = (String) request.b;
      if (apiKey != null) {
         connection.setRequestProperty("X-Goog-Api-Key", apiKey);
      }

      // Resources close in reverse order, so the gzip stream is finished (its trailer written)
      // before the connection stream closes and before the response code is read.
      try (OutputStream outputStream = connection.getOutputStream();
           OutputStream stream = new GZIPOutputStream(outputStream)) {
         k encoder = backend.a;
         i_2 body = (i_2) request.d;
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
         i6.d_2 config = (i6.d_2) encoder.b;
         i6.e_2 context = new i6.e_2(writer, config.a, config.b, config.c, config.d);
         context.e(body);
         context.g();
         // Flushing the buffered writer pushes the encoded text into the gzip stream; without it,
         // buffered characters could be lost when the resources close.
         context.b.flush();
      } catch (ConnectException | UnknownHostException e) {
         M2_2.b("CctTransportBackend", "Couldn't open connection, returning with 500", e);
         return new I.L_2(500, null, 0L);
      } catch (g6.b_2 | IOException e) {
         M2_2.b("CctTransportBackend", "Couldn't encode request, returning with 400", e);
         return new I.L_2(400, null, 0L);
      }

      // Failures while reading the status are not caught here and propagate as IOException.
      int responseCode = connection.getResponseCode();
      String statusTag = M2_2.c("CctTransportBackend");
      if (Log.isLoggable(statusTag, Log.INFO)) {
         Log.i(statusTag, String.format("Status Code: %d", responseCode));
      }

      M2_2.a("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
      M2_2.a("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
      // Any other non-200 status, such as 404, returns just the code with no URL and 0.
      if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
         if (responseCode != 200) {
            return new I.L_2(responseCode, null, 0L);
         }
         // The body is decompressed only when the server's Content-Encoding is exactly "gzip";
         // otherwise the raw stream is parsed.
         try (InputStream inputStream = connection.getInputStream();
              InputStream responseStream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                    ? new GZIPInputStream(inputStream)
                    : inputStream) {
            // Field a of the parsed response becomes the third value of the result.
            long nextRequestMillis = f4.m_2.a(new BufferedReader(new InputStreamReader(responseStream))).a;
            return new I.L_2(responseCode, null, nextRequestMillis);
         }
      }
      String location = connection.getHeaderField("Location");
      return new I.L_2(responseCode, new URL(location), 0L);
   }

   @Override
   public void c(C0_2 image) {
      CameraManager.analyzeFrame((CameraManager) target, image);
   }

   @Override
   public EventListener create(Call call) {
      return Util.a((EventListener) target, call);
   }

   public boolean d(z_2 contentInfo, int flags, Bundle opts) {
      int sdkInt = Build.VERSION.SDK_INT;
      // For example, flags=1 on API 30 requests permission first; flags=0, or an API level below
      // 25, skips straight to building the payload.
      if (sdkInt >= 25 && (flags & 1) != 0) {
         try {
            ((n2.g_2) contentInfo.a).m();
         } catch (Exception e) {
            Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
            // A failed permission request aborts the insert and reports false.
            return false;
         }

         Parcelable inputContentInfo = (Parcelable) ((n2.g_2) contentInfo.a).B();
         if (opts == null) {
            opts = new Bundle();
         } else {
            // Copying leaves the caller's Bundle unchanged while the extra is added.
            opts = new Bundle(opts);
         }

         opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
      }

      n2.g_2 impl = (n2.g_2) contentInfo.a;
      ClipData clip = new ClipData(impl.getDescription(), new ClipData.Item(impl.k()));
      l2.c_2 builder;
      // From API 31 one builder type is used, below it the other; both receive the same clip and
      // the value 2.
      if (sdkInt >= 31) {
         builder = new j7.r_2(clip, 2);
      } else {
         l2.d_2 legacyBuilder = new l2.d_2();
         builder = legacyBuilder;
         legacyBuilder.b = clip;
         legacyBuilder.c = 2;
      }

      builder.c(impl.n());
      builder.b(opts);
      f_2 payload = builder.build();
      // True only when S_2.g returns null for the built payload.
      return S_2.g((o.r_2) target, payload) == null;
   }

   @Override
   public Object execute() {
      Object source = target;
      switch (kind) {
         case 3: {
            // Kind 3 reads every row of log_event_dropped inside a transaction; e0_2 handles each
            // row with the map and builder. If the read throws, endTransaction runs without
            // setTransactionSuccessful and the transaction is rolled back.
            h_2 store = (h_2) (n4.c_2) source;
            int ignored = j4.a_2.e;
            w_2 metricsBuilder = new w_2(24, false);
            metricsBuilder.c = null;
            metricsBuilder.d = new ArrayList<>();
            metricsBuilder.e = null;
            metricsBuilder.b = "";
            HashMap droppedBySource = new HashMap<>();
            SQLiteDatabase database = store.a();
            database.beginTransaction();
            j4.a_2 metrics;
            try {
               metrics = (j4.a_2) h_2.j(
                     database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                           new String[0]),
                     new e0_2(store, droppedBySource, metricsBuilder, 7));
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
            return metrics;
         }
         case 4: {
            h_2 store = (h_2) (n4.d_2) source;
            // Cutoff is now minus the retention value; for example h()=1_000_000 and d=600_000
            // give 400_000, so events stamped below 400_000 are counted and removed.
            long cutoff = store.b.h() - store.d.d;
            SQLiteDatabase database = store.a();
            database.beginTransaction();
            int deleted;
            try {
               String[] args = {String.valueOf(cutoff)};
               Cursor cursor = database.rawQuery(
                     "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                     args);
               try {
                  // Each transport name's row count is recorded as MESSAGE_TOO_OLD before
                  // deletion; both statements use the same args in one transaction, so the counts
                  // match the rows deleted.
                  while (cursor.moveToNext()) {
                     int count = cursor.getInt(0);
                     String transportName = cursor.getString(1);
                     store.f(count, j4.c_2.MESSAGE_TOO_OLD, transportName);
                  }
               } finally {
                  cursor.close();
               }
               deleted = database.delete("events", "timestamp_ms < ?", args);
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
            // The number of deleted rows is returned boxed as an Integer.
            return deleted;
         }
         case 5: {
            h_2 store = (h_2) ((m4.i_2) source).i;
            SQLiteDatabase database = store.a();
            database.beginTransaction();
            try {
               // Clearing the dropped-event table and stamping last_metrics_upload_ms share one
               // transaction, so both happen or neither; the time is concatenated into the SQL as
               // a number.
               database.compileStatement("DELETE FROM log_event_dropped").execute();
               database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.b.h())
                     .execute();
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
            return null;
         }
         default: {
            m4.j_2 scheduler = (m4.j_2) source;
            // Every transport context returned by the store query is handed to scheduler.c with
            // the same arguments.
            for (g4.i_2 transportContext : (Iterable<g4.i_2>) ((h_2) scheduler.b).c(new c6.j_2(28))) {
               scheduler.c.a(transportContext, 1, false);
            }
            return null;
         }
      }
   }

   @Override
   public void h(f5.h_2 task) {
      Object source = target;
      switch (kind) {
         case 11: {
            HashMap ignored = p7.d_2.c;
            // Kind 11: on success, every value of reply.a takes the same step, inserting null at
            // index 0 of reply.b and passing the list to reply.c.l; on failure, the task's
            // exception goes to reply.a.
            boolean successful = task.f();
            U3.j_2 reply = (U3.j_2) source;
            if (successful) {
               switch (reply.a) {
                  case 3: {
                     ArrayList results = reply.b;
                     results.add(0, null);
                     reply.c.l(results);
                     break;
                  }
                  case 4: {
                     ArrayList results = reply.b;
                     results.add(0, null);
                     reply.c.l(results);
                     break;
                  }
                  default: {
                     ArrayList results = reply.b;
                     results.add(0, null);
                     reply.c.l(results);
                     break;
                  }
               }
            } else {
               reply.a(task.c());
            }
            return;
         }
         case 12: {
            HashMap ignored = p7.d_2.c;
            boolean successful = task.f();
            U3.j_2 reply = (U3.j_2) source;
            if (successful) {
               // Kind 12 forwards the task's result on success and its exception on failure.
               reply.b(task.d());
            } else {
               reply.a(task.c());
            }
            return;
         }
         case 16:
            // Kinds 16 and 17 and the default ignore the task's outcome entirely.
            G_2.b((Intent) source);
            return;
         case 17:
            ((I_2) source).b.d(null);
            return;
         default:
            ((ScheduledFuture) source).cancel(false);
            return;
      }
   }

   @Override
   public void l(Object message) {
      // handled stays false when the message is null or lacks a boolean "handled"; a message that
      // is not a JSONObject is not caught here.
      boolean handled = false;
      if (message != null) {
         try {
            handled = ((JSONObject) message).getBoolean("handled");
         } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
         }
      }
      ((q_2) ((MultiHandler) target).target).f(handled);
   }

   @Override
   public Object m(f5.h_2 task) throws IOException {
      o_2 result = (o_2) task;
      Object value;
      // The task's fields are read under its lock; result.c is checked first with the message
      // "Task is not yet complete". Cancellation throws CancellationException, an IOException
      // failure is rethrown as is, and any other failure is wrapped in f5.f_2.
      synchronized (result.a) {
         u_2.i(result.c, "Task is not yet complete");
         if (result.d) {
            throw new CancellationException("Task is already canceled.");
         }

         if (IOException.class.isInstance(result.f)) {
            throw IOException.class.cast(result.f);
         }

         Exception failure = result.f;
         if (failure != null) {
            throw new f5.f_2(failure);
         }
         value = result.e;
      }

      BaseBundle bundle = (Bundle) value;
      if (bundle == null) {
         throw new IOException("SERVICE_NOT_AVAILABLE");
      }
      // Bundle keys are checked in order: registration_id, then unregistered, then error; the
      // first non-null one decides.
      String registrationId = bundle.getString("registration_id");
      if (registrationId != null) {
         return registrationId;
      }
      String unregistered = bundle.getString("unregistered");
      if (unregistered != null) {
         return unregistered;
      }
      String error = bundle.getString("error");
      // The error value "RST" is mapped to INSTANCE_ID_RESET; any other error text becomes the
      // IOException message.
      if ("RST".equals(error)) {
         throw new IOException("INSTANCE_ID_RESET");
      }
      if (error != null) {
         throw new IOException(error);
      }
      // A bundle with none of the three keys is logged with a stack trace and treated like a null
      // bundle.
      Log.w("FirebaseMessaging", "Unexpected response: " + bundle, new Throwable());
      throw new IOException("SERVICE_NOT_AVAILABLE");
   }

   @Override
   public z0 n(View view, z0 windowInsets) {
      o2.g_2 host = (o2.g_2) target;
      w0_2 impl = windowInsets.a;
      d2.b_2 insets = d2.b_2.b(impl.i(519), impl.i(64));
      d2.b_2 ignoringVisibility = d2.b_2.b(impl.j(519), impl.j(64));
      // Listeners are notified only when either inset value differs from the cached host.c or
      // host.d, so repeated identical insets cause no calls.
      if (!insets.equals(host.c) || !ignoringVisibility.equals(host.d)) {
         host.c = insets;
         host.d = ignoringVisibility;
         ArrayList listeners = host.b;

         // Walking from the last index to the first means a listener that removes itself during
         // c() does not cause another to be skipped.
         for (int i = listeners.size() - 1; i >= 0; i--) {
            o2.c_2 listener = (o2.c_2) listeners.get(i);
            listener.c = insets;
            listener.d = ignoringVisibility;
            listener.c();
         }
      }
      // The insets are returned unchanged, so they keep propagating to other views.
      return windowInsets;
   }

   @Override
   public Object v(Q1.i_2 completer) {
      // Each branch hands the completer to the target, or stores it there for later completion,
      // and returns a label string.
      switch (kind) {
         case 20: {
            F_2 preCapture = (F_2) target;
            preCapture.a.h.e(completer);
            preCapture.b.b = true;
            return "AePreCapture";
         }
         case 21: {
            ((H_2) target).b.i.c();
            // Kind 21 completes immediately with null after calling c on the target's field.
            completer.a(null);
            return "invokePostCaptureFuture";
         }
         case 22: {
            K_2 captureCallback = new K_2(completer, 0);
            ((V_2) target).b(captureCallback);
            return "submitStillCapture";
         }
         case 24:
            ((N_2) target).a = completer;
            return "waitFor3AResult";
         case 25: {
            M.h_2 flashListener = new M.h_2(completer, 1);
            ((AtomicReference) target).set(flashListener);
            return "OnScreenFlashUiApplied";
         }
         case 26: {
            a7.e_2 availability = (a7.e_2) target;
            ((Executor) availability.g).execute(new TaskRunnable(10, availability, completer));
            return "FetchData for CameraAvailability";
         }
         default: {
            v.l0_2 precapture = (v.l0_2) target;
            TaskRunnable trigger = new TaskRunnable(11, precapture, completer);
            // The default branch posts the precapture trigger to precapture.b, which carries the
            // completer.
            precapture.b.execute(trigger);
            return "triggerAePrecapture";
         }
      }
   }

   public MultiplexCallback(L_2 pipeline, V_2 captureHandler) {
      // Fixing kind at 22 sends v to the still-capture branch, with captureHandler as the target.
      this.kind = 22;
      this.target = captureHandler;
   }
}
