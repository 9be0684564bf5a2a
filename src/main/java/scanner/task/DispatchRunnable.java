/*
 * Runs one of thirty actions chosen by kind, with target and argument cast to whatever that branch
 * expects, so many small callbacks share one Runnable class. Kinds 0 and 1 drive a worker pool.
 * Kind 0 runs a WorkerTask on the current thread, records it as the worker's lastTask and then
 * runs the worker's pendingTask. Kind 1, built by the two-argument constructor, moves a worker
 * from busy to idle and asks the pool to start work. Most other kinds pass camera surface
 * requests, scanner results, error codes or deferred providers to their targets. All three fields
 * are final, so one instance repeats the same action each time it runs.
 */
package scanner.task;

import B7.A_2;

import C.K0_2;
import C.o0_2;

import I.e0_2;

import V6.t_2;

import Y.v_2;

import Y4.M7_2;
import Y4.Q6_2;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.util.LongSparseArray;
import android.util.Size;
import android.view.Surface;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import d.B_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.didit.sdk.features.document.camera.CameraManager$capturePhoto$2;
import me.didit.sdk.features.face.webview.ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$2;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 28 each have their own case, and any other value
     * falls to the default branch.
     */
    public final int kind;
    /**
     * What target and argument hold depends on kind; a pairing that does not match the casts in
     * run() fails with ClassCastException only when run, not at construction.
     */
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                WorkerThread worker = (WorkerThread) this.target;
                // getClass() throws NullPointerException here if target is null, before the task
                // runs.
                worker.getClass();
                WorkerTask task = (WorkerTask) this.argument;
                // The task runs on the calling thread; if it throws, lastTask is not updated and
                // pendingTask does not run.
                task.runnable.run();
                worker.lastTask = task;
                // pendingTask is whatever WorkerThread.start stored; before start it is null and
                // this call throws NullPointerException.
                worker.pendingTask.run();
                return;
            }
            case 1: {
                WorkerPool scheduler = (WorkerPool) this.argument;
                WorkerThread worker = (WorkerThread) this.target;
                // Holding the pool's monitor makes the set moves, the id-map removal and the
                // scheduling calls below one step relative to other code synchronized on the same
                // pool.
                synchronized (scheduler) {
                    HashSet idle = (HashSet) scheduler.idleWorkers;
                    // Snapshot of the idle workers taken before this worker is added, so unless it
                    // was idle already, this worker is offered work once, first, and the loop
                    // covers only the others.
                    HashSet set = new HashSet<>(idle);
                    ((HashSet) scheduler.busyWorkers).remove(worker);
                    ((HashSet) scheduler.idleWorkers).add(worker);
                    a7.k ownerRef;
                    WorkerTask finished = worker.lastTask;
                    // The id entry is kept only when the last task has an owner key whose owner
                    // reports holdsWorker(); short-circuiting means holdsWorker() is called only
                    // for a non-null key.
                    if (finished == null || (ownerRef = finished.ownerRef) == null || !((TaskOwner) ownerRef.b).holdsWorker()) {
                        Integer noId = null;
                        WorkerTask lastForCheck = worker.lastTask;
                        // Removal needs a non-null id: a null last task or a null ownerId() leaves
                        // workersById untouched.
                        if ((lastForCheck != null ? lastForCheck.ownerId() : null) != null) {
                            HashMap workersById = (HashMap) scheduler.workersById;
                            WorkerTask lastForRemoval = worker.lastTask;
                            workersById.remove(lastForRemoval != null ? lastForRemoval.ownerId() : noId);
                        }
                    }
                    // This worker gets the first chance at new work, then each previously idle
                    // worker is tried in HashSet iteration order, which is unordered.
                    scheduler.tryRun(worker);
                    for (WorkerThread other : (HashSet<WorkerThread>) set) {
                        scheduler.tryRun(other);
                    }
                }
                return;
            }
            case 2:
                ((Q6.a_2) this.target).b.b((ArrayList) this.argument);
                return;
            case 3:
                ((R.e_2) this.target).k.add((R.a_2) this.argument);
                return;
            case 4: {
                R.e_2 owner = (R.e_2) this.target;
                K.d_2 display = owner.c;
                R.n_2 request = (R.n_2) this.argument;
                // request.b returns the Surface to draw into and receives a callback tagged 2 for
                // this owner; the surface is handed to owner.a and stored in owner.h under the
                // request.
                Surface surface = request.b(display, new B3.g_2(2, owner, request));
                owner.a.l(surface);
                owner.h.put(request, surface);
                return;
            }
            case 5: {
                R.e_2 owner = (R.e_2) this.target;
                // owner.i grows by one on every kind-5 run for this owner.
                owner.i++;
                R.g_2 renderer = owner.a;
                T.i_2.d((AtomicBoolean) renderer.c, true);
                T.i_2.c((Thread) renderer.e);
                int textureId = renderer.a;
                // The SurfaceTexture wraps the renderer's existing texture renderer.a, and its
                // default buffer size is set to request.b so a producer that picks no size writes
                // frames of the requested width and height.
                SurfaceTexture texture = new SurfaceTexture(textureId);
                K0_2 request = (K0_2) this.argument;
                Size size = request.b;
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                Surface surface = new Surface(texture);
                A2.h_2 listener = new A2.h_2(8, owner, request);
                K.d_2 display = owner.c;
                request.b(display, listener);
                request.a(surface, display, new R.d_2(owner, request, texture, surface));
                // Frame-available callbacks go to owner, delivered through owner.d as the Handler.
                texture.setOnFrameAvailableListener(owner, owner.d);
                return;
            }
            case 6: {
                R.n_2 request = (R.n_2) this.target;
                request.getClass();
                ((k2.a_2) ((AtomicReference) this.argument).get()).accept(new C.j_2(request));
                return;
            }
            case 7:
                Q6_2.a((R0.d_2) this.target, (LongSparseArray) this.argument);
                return;
            case 8: {
                S.e_2 owner = (S.e_2) this.target;
                owner.e++;
                K0_2 request = (K0_2) this.argument;
                S.c_2 renderer = owner.a;
                T.i_2.d((AtomicBoolean) renderer.c, true);
                T.i_2.c((Thread) renderer.e);
                boolean front = request.e;
                // request.e picks which of the renderer's two textures backs the surface: n when
                // true, p when false.
                int textureId = front ? renderer.n : renderer.p;
                SurfaceTexture texture = new SurfaceTexture(textureId);
                Size size = request.b;
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                Surface surface = new Surface(texture);
                S.d_2 listener = new S.d_2(owner, texture, surface);
                request.a(surface, owner.c, listener);
                // The same flag decides whether the texture is kept in owner.i or owner.j; only
                // the false case registers owner as frame listener, so frames on the texture kept
                // in owner.i do not call owner back here.
                if (front) {
                    owner.i = texture;
                } else {
                    owner.j = texture;
                    texture.setOnFrameAvailableListener(owner, owner.d);
                }
                return;
            }
            case 9: {
                S.e_2 owner = (S.e_2) this.target;
                K.d_2 display = owner.c;
                R.n_2 request = (R.n_2) this.argument;
                // Same steps as kind 4 but for the other owner type, with tag 3 passed to the
                // callback.
                Surface surface = request.b(display, new B3.g_2(3, owner, request));
                owner.a.l(surface);
                owner.h.put(request, surface);
                return;
            }
            case 10: {
                k7.g_2 sink = (k7.g_2) ((R4.e_2) this.target).b;
                // A null sink means no listener is attached, and the event is dropped without
                // error.
                if (sink != null) {
                    sink.b(this.argument);
                }
                return;
            }
            case 11: {
                k7.g_2 sink = (k7.g_2) ((R4.e_2) this.target).b;
                if (sink != null) {
                    // Errors go out on the same sink with code MOBILE_SCANNER_BARCODE_ERROR, the
                    // argument as message, and no details.
                    sink.a("MOBILE_SCANNER_BARCODE_ERROR", (String) this.argument, null);
                }
                return;
            }
            case 12: {
                k7.g_2 sink = (k7.g_2) ((A1.l_2) this.target).b;
                if (sink != null) {
                    sink.b(M7_2.a((j7.e_2) this.argument));
                }
                return;
            }
            case 13: {
                V6.p_2 plugin = (V6.p_2) this.target;
                L6.i_2 result = plugin.h;
                // plugin.h is a pending reply; it is answered at most once and then cleared even
                // when already null, so a later kind 13 or 16 on the same plugin sends nothing.
                if (result != null) {
                    result.b("MOBILE_SCANNER_BARCODE_ERROR", (String) this.argument, null);
                }
                plugin.h = null;
                return;
            }
            case 14: {
                // Builds the reply map with eight top-level keys, textureId, size,
                // naturalDeviceOrientation, handlesCropAndRotation, sensorOrientation,
                // currentTorchState, numberOfCameras and cameraDirection, where size is itself a
                // two-entry map of width and height.
                A7.j_2[] entries = new A7.j_2[8];
                A7.j_2[] sizeEntries = new A7.j_2[2];
                W6.d_2 info = (W6.d_2) this.argument;
                Long textureId = info.g;
                A7.j_2 textureEntry = new A7.j_2("textureId", textureId);
                Double width = info.a;
                sizeEntries[0] = new A7.j_2("width", width);
                Double height = info.b;
                sizeEntries[1] = new A7.j_2("height", height);
                entries[0] = textureEntry;
                Map map = A_2.d(sizeEntries);
                entries[1] = new A7.j_2("size", map);
                String naturalOrientation = info.c;
                entries[2] = new A7.j_2("naturalDeviceOrientation", naturalOrientation);
                Boolean handlesCrop = info.e;
                entries[3] = new A7.j_2("handlesCropAndRotation", handlesCrop);
                Integer sensorOrientation = info.d;
                entries[4] = new A7.j_2("sensorOrientation", sensorOrientation);
                Integer torchState = info.f;
                entries[5] = new A7.j_2("currentTorchState", torchState);
                Integer cameraCount = info.h;
                entries[6] = new A7.j_2("numberOfCameras", cameraCount);
                Integer direction = info.i;
                entries[7] = new A7.j_2("cameraDirection", direction);
                Map payload = A_2.d(entries);
                ((L6.i_2) this.target).c(payload);
                return;
            }
            case 15: {
                Exception error = (Exception) this.target;
                // Exceptions are matched by type in this order and the first match wins; anything
                // else gets MOBILE_SCANNER_GENERIC_ERROR.
                boolean alreadyStarted = error instanceof V6.b_2;
                L6.i_2 result = (L6.i_2) this.argument;
                if (alreadyStarted) {
                    result.b("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
                } else if (error instanceof V6.d_2) {
                    result.b("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
                } else if (error instanceof t_2) {
                    result.b("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                } else {
                    result.b("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                }
                return;
            }
            case 16: {
                V6.p_2 plugin = (V6.p_2) this.target;
                L6.i_2 result = plugin.h;
                if (result != null) {
                    A7.j_2[] entries = new A7.j_2[2];
                    // A successful scan replies with name barcode and the list as data; if no
                    // reply is pending, the list is discarded.
                    entries[0] = new A7.j_2("name", "barcode");
                    List barcodes = (List) this.argument;
                    entries[1] = new A7.j_2("data", barcodes);
                    result.c(A_2.d(entries));
                }
                plugin.h = null;
                return;
            }
            case 17: {
                Set set = new HashSet<>();
                E.c_2 source = (E.c_2) this.target;
                if (source != null) {
                    set.addAll(source.a);
                }
                ((o0_2) this.argument).g.getClass();
                return;
            }
            case 18:
                ((W7.h_2) this.target).B((X7.c_2) this.argument);
                return;
            case 19:
                ((Y.k) ((a7.k) this.target).b).l.g((K0_2) this.argument);
                return;
            case 20: {
                v_2 owner = (v_2) this.target;
                K0_2 current = owner.h;
                // Identity comparison: owner.h and owner.g are cleared only when the argument is
                // the very same object as owner.h, so if owner.h was replaced by another request,
                // completion of the old one leaves the new one in place.
                if (current != null && current == (K0_2) this.argument) {
                    owner.h = null;
                    owner.g = null;
                }
                // Any pending owner.l is completed through a() and cleared whether or not the
                // request matched.
                e0_2 pending = owner.l;
                if (pending != null) {
                    pending.a();
                    owner.l = null;
                }
                return;
            }
            case 21: {
                b6.p_2 holder = (b6.p_2) this.target;
                n6.a_2 provider = (n6.a_2) this.argument;
                // One-shot rule: holder.b must still equal the static b6.p_2.d value, so a second
                // call throws IllegalStateException before any state changes.
                if (holder.b != b6.p_2.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                R5.b_2 previous;
                // Under the holder's lock, the old holder.a is taken and cleared, and provider
                // becomes holder.b.
                synchronized (holder) {
                    previous = holder.a;
                    holder.a = null;
                    holder.b = provider;
                }
                // getClass() throws NullPointerException if holder.a was already null.
                previous.getClass();
                return;
            }
            case 22: {
                b6.o_2 holder = (b6.o_2) this.target;
                n6.a_2 provider = (n6.a_2) this.argument;
                synchronized (holder) {
                    // While holder.b is null, providers are queued in holder.a; once it is set,
                    // each new provider is resolved at once with get() and its value added, all
                    // under the holder's lock.
                    if (holder.b == null) {
                        holder.a.add(provider);
                    } else {
                        holder.b.add(provider.get());
                    }
                }
                return;
            }
            case 23: {
                Typeface typeface = (Typeface) this.argument;
                ((c2.b_2) this.target).i(typeface);
                return;
            }
            case 24: {
                c6.a_2 holder = (c6.a_2) this.target;
                // Process.setThreadPriority and StrictMode.setThreadPolicy apply to the calling
                // thread and stay in effect after the runnable returns; a null policy leaves the
                // current one unchanged.
                android.os.Process.setThreadPriority(holder.c);
                StrictMode.ThreadPolicy policy = holder.d;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                ((Runnable) this.argument).run();
                return;
            }
            case 25: {
                Callable callable = (Callable) this.target;
                Q1.h_2 result = (c6.i_2) ((B3.l_2) this.argument).b;
                try {
                    // Completes the result with the callable's value through j, or with the thrown
                    // Exception through k; Errors are not caught and leave run().
                    result.j(callable.call());
                } catch (Exception e) {
                    result.k(e);
                }
                return;
            }
            case 26: {
                d.l_2 owner = (d.l_2) this.target;
                B_2 viewModel = (B_2) this.argument;
                owner.getLifecycle().a(new d.d_2(0, viewModel, owner));
                return;
            }
            case 27: {
                int ignored = JobInfoSchedulerService.a;
                ((JobInfoSchedulerService) this.target).jobFinished((JobParameters) this.argument, false);
                return;
            }
            case 28:
                CameraManager$capturePhoto$2.a((N7.c_2) this.target, (Bitmap) this.argument);
                return;
            // Every kind outside 0 to 28 lands here, so an unexpected kind is handled as a web
            // view string callback rather than rejected.
            default:
                ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$2.a((N7.e_2) this.target, (String) this.argument);
                return;
        }
    }

    /**
     * Builds a kind-1 instance with the pool in argument and the worker in target, matching the
     * casts in case 1.
     */
    public DispatchRunnable(WorkerPool scheduler, WorkerThread worker) {
        this.kind = 1;
        this.argument = scheduler;
        this.target = worker;
    }
}
