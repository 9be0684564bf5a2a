/*
 * Wraps one object per instance in target, tagged by an int kind, and adapts it to whichever of
 * many callback, accessor or handler interfaces the caller uses. Most instance methods cast target
 * to the single type they need, so a method works only on an instance built around that type and
 * fails with ClassCastException otherwise. Only toString and onMethodCall look at kind. The
 * barcode accessors turn sections of a wrapped BarcodeParcel into value objects and return null
 * when a section is absent, while other methods serve Flutter channel calls, passkey credential
 * results, profile-install reports, layout offsets and a binder transaction.
 */
package wrappers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Parcel;
import android.util.Log;
import android.view.PointerIcon;
import android.view.View;
import android.widget.EditText;

import androidx.profileinstaller.ProfileInstallReceiver;

import animation.AnimationVector;
import animation.Animations;
import animation.FloatAnimationSpec;
import animation.FloatSpringSpec;

import app.ServiceHost;
import app.profile.ProfileInstallerHelper;

import arraymap.ArrayMap;

import barcode.Address;
import barcode.CalendarDateTime;
import barcode.DriverLicense;
import barcode.Email;
import barcode.GeoPoint;
import barcode.Phone;
import barcode.StringPair;

import barcodesource.BarcodeSource;

import binder.BinderProxy;

import channels.BinaryMessenger;
import channels.JsonMessageCodec;
import channels.JsonMethodCodec;
import channels.MethodCall;
import channels.MethodCallHandler;
import channels.MethodChannel;
import channels.MethodResult;

import checks.Preconditions;

import client.ServiceClient;
import client.ServiceProxy;

import collections.CollectionUtils;

import composite.CompositeValue;

import credentialbase.Credential;

import credentialdom.DomCredentialException;

import credentialerrors.CredentialException;
import credentialerrors.GetCredentialCancellationException;
import credentialerrors.NoCredentialException;

import credentials.CredentialCallback;
import credentials.CredentialResponse;
import credentials.PublicKeyCredential;

import dart.DartExecutor;

import descriptors.Descriptor;

import diagnostics.DiagnosticsCallback;

import edittext.EditTextHelper;

import embedding.FlutterHostView;

import emoji.EmojiCompat;

import emojistatus.FontLoadCallback;
import emojistatus.ImmutableBool;

import encoding.Encodable;

import futures.Completer;
import futures.Resolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lifecycle.ResourceOwner;

import listfuture.ListFuture;

import localization.LocalizationPlugin;

import messaging.BasicMessageChannel;

import mouse.MouseCursorPlugin;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import parcelhelpers.ParcelHelper;

import parcels.AddressParcel;
import parcels.BarcodeParcel;
import parcels.CalendarDateTimeParcel;
import parcels.CalendarEventParcel;
import parcels.ContactInfoParcel;
import parcels.DriverLicenseParcel;
import parcels.EmailParcel;
import parcels.GeoPointParcel;
import parcels.PhoneParcel;
import parcels.Ranges;
import parcels.SmsParcel;
import parcels.TransportIds;
import parcels.UrlBookmarkParcel;
import parcels.WifiParcel;

import passkeys.AssertionResponse;
import passkeys.PasskeyCallback;
import passkeys.PasskeyError;

import pending.PendingTask;

import pointer.PointerIconSetter;

import ranges.IntRange;
import ranges.IntRangeIterator;

import recycler.BoundsCallback;
import recycler.LayoutManager;
import recycler.LayoutParams;

import remote.RemoteCall;

import replies.ReplyResult;

import requests.RemoteRequest;

import runtime.RestorationChannel;
import runtime.State;
import runtime.StateFactory;
import app.holder.StateHolder;

import sync.PendingUpdater;

import systemchannels.SpellCheckChannel;

import tasks.SuccessListener;
import tasks.TaskCompletionSource;

import typecodes.TypeCodes;

import wifi.WifiNetwork;

public final class MultiHandler implements RemoteCall, BarcodeSource, Resolver, CredentialCallback,
        com.dexterous.flutterlocalnotifications.g_2, Animations, SuccessListener, DiagnosticsCallback, BoundsCallback,
        MethodCallHandler, Encodable {
    /**
     * Set by each constructor; toString treats 27 as a byte array and onMethodCall treats 25 as a
     * restoration channel and every other value as spell check, so kind must agree with what
     * target holds.
     */
    public final int kind;
    /**
     * The wrapped object; public and mutable, and left null by the int-only constructor until a
     * caller assigns it.
     */
    public Object target;

    /**
     * Sets only kind, so the caller has to fill target before calling any method that casts it.
     */
    public MultiHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final String toString() {
        // Only kind 27 has a custom form; all other kinds fall back to Object.toString.
        switch (kind) {
            case 27:
                // Target must be a byte array here; bytes 0x0a and 0xff yield
                // AccessRightsRawValue(0AFF), uppercased after hex encoding.
                return "AccessRightsRawValue(" + Hex.toHexString((byte[]) this.target).toUpperCase() + ")";
            default:
                return super.toString();
        }
    }

    /**
     * Target is the list built by the float constructor, one spring spec per vector index, so
     * index must be below the vector size it was built from.
     */
    @Override
    public final FloatAnimationSpec get(int index) {
        return (FloatSpringSpec) ((ArrayList) this.target).get(index);
    }

    /**
     * Returns the layout manager's left padding, which together with getRemaining marks the
     * horizontal span children may occupy.
     */
    @Override
    public final int getCount() {
        return ((LayoutManager) this.target).getPaddingLeft();
    }

    /**
     * Delegates the index lookup to the wrapped layout manager.
     */
    @Override
    public final View getChildAt(int index) {
        return ((LayoutManager) this.target).findChildAt(index);
    }

    /**
     * The right limit is the full width minus right padding; width 400 with right padding 16 gives
     * 384.
     */
    @Override
    public final int getRemaining() {
        LayoutManager layoutManager = (LayoutManager) this.target;
        return layoutManager.width - layoutManager.getPaddingRight();
    }

    /**
     * Subtracts both the decoration inset and the left margin from the child's left edge, giving
     * the outermost edge the child claims; left 40, inset 4 and margin 8 give 28.
     */
    @Override
    public final int getViewLeftOffset(View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        return (child.getLeft() - ((LayoutParams) child.getLayoutParams()).decorInsets.left) - params.leftMargin;
    }

    /**
     * Mirror of the left case: the right edge is pushed out by the decoration inset and the right
     * margin, so right 200, inset 4 and margin 8 give 212.
     */
    @Override
    public final int getViewRightOffset(View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        return (child.getRight() + ((LayoutParams) child.getLayoutParams()).decorInsets.right) + params.rightMargin;
    }

    @Override
    public final Rect getBoundingBox() {
        BarcodeParcel parcel = (BarcodeParcel) this.target;
        // No corner points means no box at all rather than an empty one.
        if (parcel.cornerPoints == null) {
            return null;
        }
        // Extremes start at the opposite limits so the first point replaces all four; an empty
        // corner array leaves them untouched and the Rect comes out with left at Integer.MAX_VALUE
        // and right at Integer.MIN_VALUE.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        Point[] cornerPoints = ((BarcodeParcel) this.target).cornerPoints;
        int length = cornerPoints.length;
        for (int i = 0; i < length; i++) {
            Point point = cornerPoints[i];
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        // Corners (10,20), (50,22), (48,60) and (12,58) give Rect(10, 20, 50, 60), the
        // axis-aligned box around a possibly rotated quad.
        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * Consumes a value posted to the wrapped updater and refreshes only if it differs from the
     * current one.
     */
    public final void refreshIfChanged() {
        PendingUpdater updater = (PendingUpdater) this.target;
        // Locks on the pending holder itself so the take-and-compare runs as one step against
        // other code synchronized on the same object.
        synchronized (updater.pendingValue) {
            // getAndSet(null) empties the slot as it reads, so a second call with no new value
            // posted returns early instead of refreshing again.
            Integer pending = (Integer) updater.pendingValue.getAndSet(null);
            if (pending == null) {
                return;
            }
            // Equal values are dropped silently: pending 5 with current 5 does nothing, pending 6
            // with current 5 calls refresh.
            if (pending.intValue() != updater.getCurrentValue()) {
                updater.refresh();
            }
        }
    }

    /**
     * Delegates to the (Object, int) constructor with kind 13, wrapping the descriptor for the
     * type looked up from the code.
     */
    public static MultiHandler forType(int type) {
        return new MultiHandler(Descriptor.of(TypeCodes.forCode(type)), 13);
    }

    /**
     * Kind 24 instance whose target is a method channel on flutter/navigation using the JSON
     * method codec.
     */
    public MultiHandler(DartExecutor executor) {
        this.kind = 24;
        ProfileInstallerHelper profileInstallerHelper = new ProfileInstallerHelper(15);
        MethodChannel channel = new MethodChannel(executor, "flutter/navigation", JsonMethodCodec.INSTANCE, null);
        this.target = channel;
        // The handler is a fresh helper rather than this instance, so calls on this channel do not
        // reach onMethodCall here.
        channel.setMethodCallHandler(profileInstallerHelper);
    }

    /**
     * Kind 0 instance that indexes each holder's value by its runtime class.
     */
    public MultiHandler(Set set) {
        this.kind = 0;
        this.target = new HashMap();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            HashMap map = (HashMap) this.target;
            ValueHolder valueHolder = (ValueHolder) it.next();
            // Keys are concrete classes, so two values of the same class keep only whichever the
            // set iterator yields last, and a subclass value is not found under its superclass.
            map.put(valueHolder.value.getClass(), valueHolder.value);
        }
    }

    /**
     * The host is only null-checked, not kept; target holds the pending task, which onSuccess
     * completes.
     */
    public MultiHandler(ServiceHost host, PendingTask pendingTask) {
        this.kind = 19;
        this.target = pendingTask;
        Objects.requireNonNull(host);
    }

    /**
     * General form used by forType; kind and target are taken as given, with no check that they
     * match.
     */
    public MultiHandler(Object impl, int type) {
        this.kind = type;
        this.target = impl;
    }

    /**
     * Kind 18: builds one FloatSpringSpec per component of the vector, each sharing f and f2 and
     * taking its own component value.
     */
    public MultiHandler(float f, float f2, AnimationVector vector) {
        this.kind = 18;
        // The range 0 until size is half-open, so a vector of size 3 yields indices 0, 1 and 2 and
        // three specs.
        IntRange range = Ranges.until(0, vector.getSize());
        ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(range));
        Iterator it = range.iterator();
        // The loop reads the iterator's hasMore flag directly, and nextInt advances it.
        while (((IntRangeIterator) it).hasMore) {
            int index = ((IntRangeIterator) it).nextInt();
            arrayList.add(new FloatSpringSpec(f, f2, vector.valueAt(index)));
        }
        this.target = arrayList;
    }

    public MultiHandler(BinaryMessenger messenger) {
        this.kind = 23;
        // Kind 23 target: a basic message channel on flutter/keyevent using the default JSON
        // message codec.
        this.target = new BasicMessageChannel(messenger, "flutter/keyevent", JsonMessageCodec.DEFAULT, null);
    }

    public MultiHandler(EditText editText) {
        this.kind = 8;
        // Kind 8 target wraps the edit text in a helper.
        this.target = new EditTextHelper(editText);
    }

    public MultiHandler(boolean enabled) {
        this.kind = 7;
        // Kind 7 target is an atomic flag seeded with the given value.
        this.target = new AtomicBoolean(enabled);
    }

    /**
     * Turns an install result code into a log line and then stores the code on the wrapped
     * receiver.
     */
    @Override
    public final void onInstallResult(int result, Serializable data) {
        String str;
        // Codes with no listed name, including 9, get an empty string as the log message.
        switch (result) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                str = "";
                break;
        }
        // Only codes 6, 7 and 8 are logged as errors, and for them data is cast to Throwable, so
        // the caller must pass a Throwable or null there.
        if (result == 6 || result == 7 || result == 8) {
            Log.e("ProfileInstaller", str, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(result);
    }

    /**
     * Static helper that touches neither kind nor target; it returns labels in the fixed order
     * wifi, ethernet, vpn, mobile, bluetooth, satellite and never returns an empty list.
     */
    public static ArrayList getTransportNames(NetworkCapabilities networkCapabilities) {
        ArrayList arrayList = new ArrayList();
        if (networkCapabilities != null) {
            // Transports are examined only when capability 12 is present; without it nothing is
            // added here and the list becomes just none below.
            if (networkCapabilities.hasCapability(12)) {
                // Both transport 1 and transport 5 count as wifi, and a single wifi entry is added
                // even if both hold.
                if (networkCapabilities.hasTransport(1) || networkCapabilities.hasTransport(5)) {
                    arrayList.add("wifi");
                }
                if (networkCapabilities.hasTransport(3)) {
                    arrayList.add("ethernet");
                }
                if (networkCapabilities.hasTransport(4)) {
                    arrayList.add("vpn");
                }
                if (networkCapabilities.hasTransport(0)) {
                    arrayList.add("mobile");
                }
                if (networkCapabilities.hasTransport(2)) {
                    arrayList.add("bluetooth");
                }
                // hasTransport(10) is queried only on SDK 35 or newer, so older devices never
                // report satellite.
                if (Build.VERSION.SDK_INT >= 35 && networkCapabilities.hasTransport(10)) {
                    arrayList.add("satellite");
                }
                // A network with capability 12 but none of the listed transports is reported as
                // other; a wifi plus vpn network gives [wifi, vpn] instead.
                if (arrayList.isEmpty() && networkCapabilities.hasCapability(12)) {
                    arrayList.add("other");
                }
            }
            // Guarantees at least one entry: capabilities without capability 12 give [none], and a
            // null argument also gives [none].
            if (arrayList.isEmpty()) {
                arrayList.add("none");
            }
        } else {
            arrayList.add("none");
        }
        return arrayList;
    }

    /**
     * Answers Flutter method calls on behalf of the wrapped channel object.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Kind 25 serves a restoration channel; every other kind is treated as the spell-check
        // channel, so target must be a SpellCheckChannel there.
        switch (kind) {
            case 25:
                String str = call.method;
                RestorationChannel channel = (RestorationChannel) this.target;
                int switchResult = -1;
                // Switches on the method name's hash, then confirms with equals because distinct
                // strings can share a hash; any name other than get or put leaves switchResult at
                // -1.
                switch (str.hashCode()) {
                    case 102230:
                        if (str.equals("get")) {
                            switchResult = 0;
                            break;
                        }
                        break;
                    case 111375:
                        if (str.equals("put")) {
                            switchResult = 1;
                            break;
                        }
                        break;
                }
                switch (switchResult) {
                    case 0:
                        // The flag is set before replying, so it records that the framework asked
                        // even when the answer is deferred.
                        channel.frameworkHasRequestedData = true;
                        boolean z = channel.engineHasProvidedData;
                        // Replies at once when the engine has already supplied data or when the
                        // channel is not set to wait for it.
                        if (z || !channel.waitForRestorationData) {
                            ((ReplyResult) result).success(RestorationChannel.packageData((byte[]) channel.restorationData));
                            break;
                        } else {
                            // The engine has no data yet; answer once it arrives.
                            channel.pendingFrameworkRequest = (ReplyResult) result;
                            break;
                        }

                    case 1:
                        // put overwrites the stored bytes with the call's argument, which must be
                        // a byte array or null, and acknowledges with a null success.
                        channel.restorationData = (byte[]) call.arguments;
                        ((ReplyResult) result).success(null);
                        break;
                    default:
                        ((ReplyResult) result).notImplemented();
                        break;
                }
                break;
            default:
                SpellCheckChannel spellCheckChannel = (SpellCheckChannel) this.target;
                // With no spell-check handler set, the call falls through and result is not
                // answered.
                if (((io.flutter.plugin.editing.h_2) spellCheckChannel.methodHandler) != null) {
                    String str2 = call.method;
                    Object obj = call.arguments;
                    // Only SpellCheck.initiateSpellCheck is served; its arguments are a list with
                    // the locale at index 0 and the text at index 1.
                    if (str2.equals("SpellCheck.initiateSpellCheck")) {
                        // An IllegalStateException from the handler becomes an error reply with
                        // code error and the exception's message.
                        try {
                            String locale = (String) ((ArrayList) obj).get(0);
                            String text = (String) ((ArrayList) obj).get(1);
                            ((io.flutter.plugin.editing.h_2) spellCheckChannel.methodHandler).a(locale, text, (ReplyResult) result);
                        } catch (IllegalStateException e) {
                            ((ReplyResult) result).error("error", e.getMessage(), null);
                        }
                    } else {
                        ((ReplyResult) result).notImplemented();
                    }
                }
                break;
        }
    }

    /**
     * Ignores data and completes the task held by the wrapped pending task's completion source.
     */
    @Override
    public final void onSuccess(Object data) {
        ((TaskCompletionSource) ((PendingTask) this.target).completionSource).task.complete();
    }

    /**
     * Forwards the flag to the wrapped method result as a Boolean success.
     */
    @Override
    public final void D(boolean inStaging) {
        ((MethodResult) this.target).success(Boolean.valueOf(inStaging));
    }

    /**
     * Returns the barcode's display value.
     */
    @Override
    public final String getBaseName() {
        return ((BarcodeParcel) this.target).displayValue;
    }

    /**
     * Looks up a string resource by name in the app's own package, optionally as seen under
     * another locale, and returns null when no resource of that name exists.
     */
    public final String getLocalizedString(String resName, String localeTag) {
        LocalizationPlugin plugin = (LocalizationPlugin) this.target;
        Context localizedContext = plugin.context;
        // A null tag keeps the plugin's context and its current locale.
        if (localeTag != null) {
            Locale locale = LocalizationPlugin.localeFromString(localeTag);
            // Copies the current configuration before changing its locale, so the plugin context
            // keeps its own configuration and only the derived context sees the new locale.
            Configuration configuration = new Configuration(((LocalizationPlugin) this.target).context.getResources().getConfiguration());
            configuration.setLocale(locale);
            localizedContext = ((LocalizationPlugin) this.target).context.createConfigurationContext(configuration);
        }
        // The package name comes from the plugin's context, not the localized one.
        String packageName = plugin.context.getPackageName();
        int identifier = localizedContext.getResources().getIdentifier(resName, "string", packageName);
        // getIdentifier returns 0 when no string of that name exists, which maps to null here.
        if (identifier != 0) {
            return localizedContext.getResources().getString(identifier);
        }
        return null;
    }

    /**
     * Rejects through the wrapped method result with a fixed code and message; no state changes.
     */
    @Override
    public final void q() {
        ((MethodResult) this.target).error("permissionRequestInProgress", "Another permission request is already in progress", null);
    }

    /**
     * Logs a fixed diagnostic under the ProfileInstaller tag, using neither kind nor target.
     */
    @Override
    public final void logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Returns a state standing for emoji readiness; when the load state is already 1 it hands back
     * a fixed true value instead of a mutable one.
     */
    public final State ensureInitialized() {
        EmojiCompat emojiCompat = EmojiCompat.getInstance();
        if (emojiCompat.getLoadState() == 1) {
            return new ImmutableBool(true);
        }
        StateHolder fontLoaded = StateFactory.mutableStateOf(Boolean.FALSE);
        // Otherwise a mutable false state is passed to a callback registered with the emoji
        // instance, together with this wrapper, and that state is what the caller observes.
        emojiCompat.registerInitCallback(new FontLoadCallback(fontLoaded, this));
        return fontLoaded;
    }

    /**
     * Disposes the resource held by the wrapped owner.
     */
    public final void release() {
        ((ResourceOwner) this.target).resource.dispose();
    }

    /**
     * Returns the barcode's corner array itself, the same array getBoundingBox reads.
     */
    @Override
    public final Point[] getCorners() {
        return ((BarcodeParcel) this.target).cornerPoints;
    }

    /**
     * Returns the barcode's raw bytes field.
     */
    @Override
    public final byte[] getCertificate() {
        return ((BarcodeParcel) this.target).rawBytes;
    }

    /**
     * Sends the wrapped request to the remote service as transaction code 1 with flag 1 and no
     * reply parcel, then completes the callback with null.
     */
    @Override
    public final void transactWithStub(Object iBinderStub, Object actionCallback) {
        try {
            TaskCompletionSource completionSource = (TaskCompletionSource) actionCallback;
            BinderProxy proxy = (ServiceProxy) ((ServiceClient) iBinderStub).getService();
            Parcel parcel = proxy.obtainData();
            ParcelHelper.writeParcelable(parcel, (RemoteRequest) this.target);
            try {
                // The parcel is recycled in finally, so it is released even when transact throws.
                proxy.remote.transact(1, parcel, null, 1);
            } finally {
                parcel.recycle();
            }
            // setResult runs only after transact returns normally; a failure skips it and goes to
            // the catch.
            completionSource.setResult(null);
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, is rethrown unchanged through rethrow; the
            // throw keyword only tells the compiler that this path ends.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a WifiNetwork from the barcode's wifi section, or returns null when the barcode has
     * none.
     */
    @Override
    public final WifiNetwork getAssertionInfo() {
        WifiParcel wifi = ((BarcodeParcel) this.target).wifi;
        if (wifi != null) {
            return new WifiNetwork(wifi.ssid, wifi.password, wifi.encryptionType);
        }
        return null;
    }

    /**
     * Copies all fourteen license fields in order into a DriverLicense, or returns null when the
     * barcode carries no license.
     */
    @Override
    public final DriverLicense getMetadata() {
        DriverLicenseParcel license = ((BarcodeParcel) this.target).driverLicense;
        if (license != null) {
            return new DriverLicense(license.documentType, license.firstName, license.middleName, license.lastName,
                    license.gender, license.addressStreet, license.addressCity, license.addressState, license.addressZip,
                    license.licenseNumber, license.issueDate, license.birthDate, license.expiryDate, license.issuingCountry);
        }
        return null;
    }

    /**
     * For this use target must itself be a byte array, which is returned as the same reference.
     */
    @Override
    public final byte[] getEncoded() {
        return (byte[]) this.target;
    }

    /**
     * Maps a credential exception to a passkey error and rejects the wrapped callback with it;
     * every path logs first and rejects exactly once.
     */
    @Override
    public final void onError(Object obj) {
        PasskeyError error;
        CredentialException exception = (CredentialException) obj;
        Log.e("MessageHandler", "onError called", exception);
        // Checked before any type test, so this message counts as a cancellation whatever the
        // exception class; Objects.equals also copes with a null message.
        if (Objects.equals(exception.getMessage(), "None of the allowed credentials can be authenticated")) {
            error = new PasskeyError("cancelled", exception.getMessage(), "");
        } else  if (exception instanceof GetCredentialCancellationException) {
            error = new PasskeyError("cancelled", exception.getMessage(), "");
        } else if (exception instanceof NoCredentialException) {
            error = new PasskeyError("android-no-credential", exception.getMessage(), "");
        } else if (exception instanceof DomCredentialException) {
            // Within DOM exceptions only these two exact messages get dedicated codes; any other
            // message gets the same unhandled code, built from the exception type, as non-DOM
            // exceptions.
            if (Objects.equals(exception.getMessage(), "Failed to decrypt credential.")) {
                error = new PasskeyError("android-sync-account-not-available", exception.getMessage(), "Sync account could not be accessed. If you are running on an emulator, please restart that device (select 'Could boot now').");
            } else if (Objects.equals(exception.getMessage(), "[15] Flow has timed out.")) {
                error = new PasskeyError("android-timeout", exception.getMessage(), "Passkey operation timed out, please try again");
            } else error = new PasskeyError("android-unhandled: " + exception.getType(), exception.getMessage(), exception.errorMessage);
        } else {
            error = new PasskeyError("android-unhandled: " + exception.getType(), exception.getMessage(), exception.errorMessage);
        }
        ((PasskeyCallback) this.target).reject(error);
    }

    /**
     * Turns a public-key credential's JSON into an assertion and resolves the wrapped callback;
     * any other credential type is rejected.
     */
    @Override
    public final void onResult(Object obj) {
        CredentialResponse response = (CredentialResponse) obj;
        Credential credential = response.credential;
        PasskeyCallback callback = (PasskeyCallback) this.target;
        if (credential instanceof PublicKeyCredential) {
            String str = ((PublicKeyCredential) credential).responseJson;
            try {
                JSONObject json = new JSONObject(str);
                // getJSONObject and getString throw JSONException when a key is missing, which
                // lands in the catch below and rejects the callback with that exception.
                JSONObject responseObject = json.getJSONObject("response");
                String id = json.getString("id");
                String rawId = json.getString("rawId");
                String clientDataJson = responseObject.getString("clientDataJSON");
                // optString yields an empty string when userHandle is absent, so a missing user
                // handle does not fail the parse.
                String userHandle = responseObject.optString("userHandle");
                String signature = responseObject.getString("signature");
                String authenticatorData = responseObject.getString("authenticatorData");
                // Fields are copied in the order id, rawId, clientDataJSON, authenticatorData,
                // signature, userHandle before the callback is resolved.
                AssertionResponse assertion = new AssertionResponse();
                if (id == null) {
                    throw new IllegalStateException("Nonnull field \"id\" is null.");
                }
                assertion.id = id;
                if (rawId == null) {
                    throw new IllegalStateException("Nonnull field \"rawId\" is null.");
                }
                assertion.rawId = rawId;
                if (clientDataJson == null) {
                    throw new IllegalStateException("Nonnull field \"clientDataJSON\" is null.");
                }
                assertion.clientDataJson = clientDataJson;
                if (authenticatorData == null) {
                    throw new IllegalStateException("Nonnull field \"authenticatorData\" is null.");
                }
                assertion.authenticatorData = authenticatorData;
                if (signature == null) {
                    throw new IllegalStateException("Nonnull field \"signature\" is null.");
                }
                assertion.signature = signature;
                if (userHandle == null) {
                    throw new IllegalStateException("Nonnull field \"userHandle\" is null.");
                }
                assertion.userHandle = userHandle;
                callback.resolve(assertion);
            } catch (JSONException e) {
                Log.e("MessageHandler", "Error parsing response", e);
                callback.reject(e);
            }
        } else {
            // The message names the runtime class of the credential received.
            callback.reject(new Exception("Credential is of type " + credential.getClass().getName() + ", but should be of type PublicKeyCredential"));
        }
    }

    /**
     * Sets the host view's pointer icon from a cursor name, using a cursor table kept as a static
     * field on MouseCursorPlugin.
     */
    public final void setPointerIconByName(String name) {
        MouseCursorPlugin plugin = (MouseCursorPlugin) this.target;
        PointerIconSetter pointerIconSetter = (PointerIconSetter) plugin.cursorView;
        ArrayMap map = MouseCursorPlugin.systemCursors;
        // The table is built on the first call and stored, so later calls reuse it; its values are
        // the type ids passed to PointerIcon.getSystemIcon.
        if (map == null) {
            ArrayMap map2 = new ArrayMap(0);
            map2.put("alias", 1010);
            map2.put("allScroll", 1013);
            map2.put("basic", 1000);
            map2.put("cell", 1006);
            map2.put("click", 1002);
            map2.put("contextMenu", 1001);
            map2.put("copy", 1011);
            map2.put("forbidden", 1012);
            map2.put("grab", 1020);
            map2.put("grabbing", 1021);
            map2.put("help", 1003);
            map2.put("move", 1013);
            // none maps to 0, an entry distinct from the 1000 used as the default.
            map2.put("none", 0);
            map2.put("noDrop", 1012);
            map2.put("precise", 1007);
            map2.put("text", 1008);
            map2.put("resizeColumn", 1014);
            map2.put("resizeDown", 1015);
            map2.put("resizeUpLeft", 1016);
            map2.put("resizeDownRight", 1017);
            map2.put("resizeLeft", 1014);
            map2.put("resizeLeftRight", 1014);
            map2.put("resizeRight", 1014);
            map2.put("resizeRow", 1015);
            map2.put("resizeUp", 1015);
            map2.put("resizeUpDown", 1015);
            map2.put("resizeUpLeft", 1017);
            map2.put("resizeUpRight", 1016);
            map2.put("resizeUpLeftDownRight", 1017);
            map2.put("resizeUpRightDownLeft", 1016);
            map2.put("verticalText", 1009);
            map2.put("wait", 1004);
            map2.put("zoomIn", 1018);
            map2.put("zoomOut", 1019);
            MouseCursorPlugin.systemCursors = map2;
        }
        // Unknown names fall back to 1000, the same id as basic.
        int iconType = ((Integer) MouseCursorPlugin.systemCursors.getOrDefault(name, 1000)).intValue();
        // The cursor view must also be a FlutterHostView, since its context is the one the system
        // icon is loaded for.
        FlutterHostView hostView = (FlutterHostView) ((PointerIconSetter) plugin.cursorView);
        pointerIconSetter.setPointerIcon(PointerIcon.getSystemIcon(hostView.getContext(), iconType));
    }

    /**
     * Builds a pair from the SMS section with message first and phone number second, or returns
     * null when absent.
     */
    @Override
    public final StringPair getEndpointUrl() {
        SmsParcel sms = ((BarcodeParcel) this.target).sms;
        if (sms != null) {
            return new StringPair(sms.message, sms.phoneNumber, (byte) 0);
        }
        return null;
    }

    /**
     * Wraps the barcode's phone section as a Phone, or returns null when absent.
     */
    @Override
    public final Phone getFirstEntry() {
        PhoneParcel phone = ((BarcodeParcel) this.target).phone;
        if (phone != null) {
            return new Phone(phone.number, phone.phoneType);
        }
        return null;
    }

    /**
     * Builds a contact value from the barcode's contact section: name parts, organization, title,
     * and lists of phones, emails, urls and addresses, or returns null when there is no contact.
     */
    @Override
    public final CompositeValue getCredentialCreation() {
        ContactInfoParcel contact = ((BarcodeParcel) this.target).contactInfo;
        if (contact != null) {
            TransportIds transportIds = contact.name;
            // A missing name stays null rather than becoming an empty value.
            CompositeValue name = transportIds == null ? null : new CompositeValue(transportIds.formattedName, transportIds.pronunciation, transportIds.prefix, transportIds.first, transportIds.middle, transportIds.last, transportIds.suffix);
            ArrayList phones = new ArrayList();
            PhoneParcel[] phoneParcels = contact.phones;
            // Null arrays become empty lists and null elements are skipped, so a phone array of
            // three with one null yields two Phone entries.
            if (phoneParcels != null) {
                for (PhoneParcel phone : phoneParcels) {
                    if (phone != null) {
                        phones.add(new Phone(phone.number, phone.phoneType));
                    }
                }
            }
            ArrayList emails = new ArrayList();
            EmailParcel[] emailParcels = contact.emails;
            if (emailParcels != null) {
                for (EmailParcel email : emailParcels) {
                    if (email != null) {
                        emails.add(new Email(email.emailType, email.address, email.subject, email.body));
                    }
                }
            }
            String[] urls = contact.urls;
            // A present url array is wrapped by Arrays.asList, a fixed-size list backed by the
            // array, while a missing one gives a new empty ArrayList.
            List urlList = urls != null ? Arrays.asList(urls) : new ArrayList();
            ArrayList addresses = new ArrayList();
            AddressParcel[] addressParcels = contact.addresses;
            if (addressParcels != null) {
                for (AddressParcel address : addressParcels) {
                    if (address != null) {
                        addresses.add(new Address(address.addressType, address.addressLines));
                    }
                }
            }
            return new CompositeValue(name, contact.organization, contact.title, phones, emails, urlList, addresses);
        }
        return null;
    }

    /**
     * Builds an event value from the calendar section; start and end are each null when their
     * parcel is absent, and the whole result is null without an event.
     */
    @Override
    public final CompositeValue getUserEntity() {
        CalendarEventParcel event = ((BarcodeParcel) this.target).calendarEvent;
        CalendarDateTime end = null;
        if (event != null) {
            CalendarDateTimeParcel startParcel = event.start;
            CalendarDateTime start;
            if (startParcel == null) {
                start = null;
            } else {
                // Only the raw date-time is carried over, with 0 as the second argument.
                start = new CalendarDateTime(startParcel.rawDateTime, 0);
            }
            CalendarDateTimeParcel endParcel = event.end;
            if (endParcel != null) {
                end = new CalendarDateTime(endParcel.rawDateTime, 0);
            }
            return new CompositeValue(event.summary, event.description, event.location, event.organizer, event.status, start, end);
        }
        return null;
    }

    /**
     * Wraps the geo section's latitude and longitude, or returns null when absent.
     */
    @Override
    public final GeoPoint getRecord() {
        GeoPointParcel geoPoint = ((BarcodeParcel) this.target).geoPoint;
        if (geoPoint != null) {
            return new GeoPoint(geoPoint.lat, geoPoint.lng);
        }
        return null;
    }

    /**
     * Returns the barcode's format code unchanged.
     */
    @Override
    public final int getFormat() {
        return ((BarcodeParcel) this.target).format;
    }

    @Override
    public final int getValueType() {
        return ((BarcodeParcel) this.target).valueType;
    }

    /**
     * Title comes first and URL second in the pair.
     */
    @Override
    public final StringPair getUrl() {
        UrlBookmarkParcel bookmark = ((BarcodeParcel) this.target).url;
        if (bookmark != null) {
            return new StringPair(bookmark.bookmarkTitle, bookmark.bookmarkUrl, (byte) 0);
        }
        return null;
    }

    /**
     * Returns null when the barcode has no email section.
     */
    @Override
    public final Email getDetails() {
        EmailParcel email = ((BarcodeParcel) this.target).email;
        if (email == null) {
            return null;
        }
        return new Email(email.emailType, email.address, email.subject, email.body);
    }

    /**
     * Returns the barcode's raw value, not the display value returned by getBaseName.
     */
    @Override
    public final String getSubject() {
        return ((BarcodeParcel) this.target).rawValue;
    }

    /**
     * Attaches the completer to the wrapped list future and returns a label naming this wrapper.
     */
    @Override
    public Object setFuture(Completer f) {
        ListFuture s = (ListFuture) target;
        // A second call finds the completer already set and fails the state check, so the
        // completer cannot be swapped.
        Preconditions.checkState(s.completer == null, "The result can only set once!");
        s.completer = f;
        return "ListFuture[" + this + "]";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the original throwable escapes as it is; the
        // return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
