/*
 * Provides file and package helpers: copying a content URI into a private cache file, finding
 * native libraries and their ABI folders inside the installed APKs, and building typefaces. The
 * class also implements many single-method interfaces, and kind only decides which branch j takes.
 * copyUriToFile reads the display name, cleans it with sanitizeFileName, swaps in the extension
 * from getExtension, checks the target path with ensureWithinDirectory and then copies the bytes.
 * findLibraryInApk and findSupportedAbis both walk the list from getApkPaths, which always puts
 * the base APK first and the split APKs after it.
 */
package app.files

import D1.A_2
import D1.u_2
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.webkit.MimeTypeMap
import com.google.crypto.tink.shaded.protobuf.C_2
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.Enumeration
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.Executors
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.crypto.Mac
import k7.m_2
import k7.n_2
import k7.o_2
import t6.w_2
import v.r0_2

/**
 * Only j reads kind. The two-argument constructor always stores 16, and DEFAULT_INSTANCE stores
 * 19, so both of them take the else branch of j.
 */
class FileHelper(val kind: Int) : f5.d_2, A_2, b6.d_2<Any>, J2.d_2<Any>, N3.g_2<Any>, C_2<Any>, W5.j_2,
    i4.b_2, n_2, p4.a_2, f5.a_2<Any, Any> {
    override fun c(
        fontFamily: D1.w_2,
        weight: u_2,
        fontStyle: Int
    ): Typeface? {
        return createTypeface(fontFamily.d, weight, fontStyle)
    }

    override fun i(weight: u_2, fontStyle: Int): Typeface? {
        // Passing a null family makes createTypeface start from Typeface.DEFAULT. With fontStyle 0
        // and weight u_2.e, that same instance is returned unchanged.
        return createTypeface(null, weight, fontStyle)
    }

    // Both arguments are ignored; the kind is always 16.
    constructor(
        kind: Int,
        flags: Int
    ) : this(16)

    /**
     * Kind 4 wraps the B6.g_2 component taken from r0 in a new H6.d_2. Every other kind returns a
     * fresh B6.b_2.
     */
    override fun j(r0: r0_2): Any {
        return when (this.kind) {
            4 -> {
                val g = r0.a(B6.g_2::class.java)
                val d = H6.d_2(g)
                d
            }
            else -> {
                val a = B6.b_2.a
                val a2 = r0.a(B6.a_2::class.java)
                val b = B6.b_2()
                b
            }
        }
    }

    override fun e(error: J2.c_2): Any {
        // The error is rethrown unchanged, so this callback never returns normally.
        throw error
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun b(type: String, provider: Provider?): Any {
        // With a null provider, the JCA picks the first installed provider that supports the
        // algorithm. Either call throws NoSuchAlgorithmException when no provider supports it.
        return if (provider == null) {
            Mac.getInstance(type)
        } else {
            Mac.getInstance(type, provider)
        }
    }

    override fun h(): Long {
      // elapsedRealtime counts from boot and includes deep sleep, so it only grows and wall-clock
      // changes do not affect it.
      return SystemClock.elapsedRealtime()
    }

    override fun shutdown() {
    }

    override fun m(h: f5.h_2<Any>): Any? {
        // Throws ClassCastException if h.d() is not a Bundle. When the "notification_data" key is
        // absent, the result is null and no v4.a_2 is built.
        val i = (h.d() as Bundle).getParcelable<Intent>("notification_data")
        return i?.let { v4.a_2(it) }
    }

    /**
     * The call is never inspected: every method call gets a null success reply through the cast
     * result.
     */
    override fun onMethodCall(call: m_2, result: o_2) {
        val finalResult = result as L6.i_2
        finalResult.c(null)
    }

    override fun get(): Any {
        // Each call creates a new single-thread executor and never shuts it down here, so the
        // returned object owns that thread.
        val executor = Executors.newSingleThreadExecutor()
        return K.g_2(executor)
    }

    override fun B(e: Exception) {
        Log.e("OptionalModuleUtils", "Failed to check feature availability", e)
    }

    override fun a(): Boolean {
        return true
    }

    companion object {
        val DEFAULT_INSTANCE: FileHelper = FileHelper(19)

        /**
         * A null closeable does nothing. Only IOException is swallowed; any other exception from
         * close still propagates.
         */
        fun closeQuietly(closeable: Closeable?) {
            try {
                closeable?.close()
            } catch (_: IOException) {
            }
        }

        /**
         * Example: fontStyle 0, weight u_2.e and family null or "" returns Typeface.DEFAULT
         * directly. Any other combination builds a typeface with the numeric weight weight.a, and
         * italic is set only when fontStyle is exactly 1.
         */
        fun createTypeface(family: String?, weight: u_2, fontStyle: Int): Typeface? {
            if (fontStyle == 0
                && weight == u_2.e && (family == null || family.isEmpty())
            ) {
                return Typeface.DEFAULT
            }
            // Only a null family falls back to DEFAULT here. An empty family that missed the
            // shortcut goes to Typeface.create("", NORMAL).
            val base = if (family == null) Typeface.DEFAULT else Typeface.create(
                family,
                Typeface.NORMAL
            )
            return Typeface.create(base, weight.a, fontStyle == 1)
        }

        /**
         * APKs are searched in getApkPaths order and ABIs in the caller's order, so the first
         * preferred ABI found in the earliest APK wins. The returned R4.e_2 holds the still-open
         * ZipFile and its entry, so closing it is the caller's job. An APK with no match is closed
         * before moving on.
         */
        fun findLibraryInApk(
            context: Context,
            supportedAbis: Array<String>,
            libName: String,
            logger: w_2
        ): R4.e_2? {
            val apkPaths = getApkPaths(context)
            val length = apkPaths.size
            for (i in 0..<length) {
                val apkPath = apkPaths[i]
                var apk: ZipFile? = null
                // The range 0..4 is inclusive, so opening is tried five times. If all five throw
                // IOException, apk stays null and this APK is skipped.
                for (j in 0..4) {
                    try {
                        apk = ZipFile(File(apkPath), 1)
                        break
                    } catch (_: IOException) {
                    }
                }
                if (apk != null) {
                    for (j in 0..4) {
                        for (supportedAbi in supportedAbis) {
                            // Example: ABI "arm64-v8a" and libName "libfoo.so" with a '/'
                            // separator give "lib/arm64-v8a/libfoo.so".
                            val path =
                                "lib" + File.separatorChar + supportedAbi + File.separatorChar + libName
                            logger.O("Looking for %s in APK %s...", path, apkPath)
                            val library = apk.getEntry(path)
                            if (library != null) {
                                val apkLibrary = R4.e_2(26, false)
                                // The ZipFile is handed over open because the entry can only be
                                // read through it.
                                apkLibrary.b = apk
                                apkLibrary.c = library
                                return apkLibrary
                            }
                        }
                    }
                    try {
                        apk.close()
                    } catch (_: IOException) {
                    }
                }
            }
            return null
        }

        /**
         * For the "content" scheme, the extension comes from the resolver's MIME type; for
         * anything else it comes from the path. Example: path "/data/x/photo.png" gives ".png". A
         * null scheme or path throws inside the try, so it yields null like any other failure.
         */
        fun getExtension(context: Z6.c_2, uri: Uri): String? {
            try {
                val mimeTypeMap = MimeTypeMap.getSingleton()
                var extension: String? = null
                if (uri.scheme!! == "content") {
                    val mimeType = context.contentResolver.getType(uri)
                    extension = mimeTypeMap.getExtensionFromMimeType(mimeType)
                } else {
                    extension =
                        MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path!!)).toString())
                }

                if (extension != null && !extension.isEmpty()) {
                    // Extensions should be safe strings like "jpg", but sanitize them anyway.
                    return "." + sanitizeFileName(extension)
                }
                return null
            } catch (_: Exception) {
                // Invalid URIs yield no extension.
                return null
            }
        }

        /**
         * Returns the path of the new cache file, or null on IOException, SecurityException or
         * IllegalArgumentException. That last case includes the require failure from
         * ensureWithinDirectory. Example names: display name "IMG_1.jpeg" with extension ".jpg"
         * becomes "IMG_1.jpg"; no display name and no extension becomes "image_picker.jpg".
         */
        fun copyUriToFile(context: Z6.c_2, uri: Uri): String? {
            try {
                val resolver: ContentResolver = context.contentResolver
                val inputStream = resolver.openInputStream(uri)
                return inputStream.use {
                    // Each call gets its own random subdirectory, so two copies with the same
                    // display name do not overwrite each other.
                    val cacheDirectory = File(
                        context.cacheDir, UUID.randomUUID().toString()
                    )
                    cacheDirectory.mkdir()
                    cacheDirectory.deleteOnExit()
                    var fileName: String? = null
                    resolver.query(uri, arrayOf<String?>("_display_name"), null, null, null)
                        .use { cursor ->
                            if (cursor == null) {
                                return@use
                            }
                            // An empty cursor or a row with no columns leaves fileName null, which
                            // triggers the "image_picker" fallback below.
                            if (!cursor.moveToFirst() || cursor.columnCount < 1) {
                                return@use
                            }
                            fileName = sanitizeFileName(cursor.getString(0))
                        }
                    val extension = getExtension(context, uri)

                    if (fileName == null) {
                        Log.w("FileUtils", "Cannot get file name for $uri")
                        fileName = "image_picker" + (extension ?: ".jpg")
                    } else if (extension != null) {
                        // Only the part after the last dot is replaced, so "a.b.png" with ".jpg"
                        // becomes "a.b.jpg". A name without a dot just gets the extension
                        // appended.
                        val lastDotIndex = fileName!!.lastIndexOf('.')
                        if (lastDotIndex >= 0) {
                            fileName = fileName!!.substring(0, lastDotIndex)
                        }
                        fileName += extension
                    }
                    val file = File(cacheDirectory, fileName)

                    // ensure that files we are about to write are within the directory we expected
                    ensureWithinDirectory(file.path, cacheDirectory.canonicalPath)

                    FileOutputStream(file).use { outputStream ->
                        inputStream!!.copyTo(outputStream, 4096)
                        outputStream.flush()
                    }
                    file.path
                }
            } catch (e: IOException) {
                return null
            } catch (s: SecurityException) {
                return null
            } catch (e: IllegalArgumentException) {
                return null
            }
        }

        /**
         * Collects every directory name X from entries matching lib/X/libName across all APKs.
         * Example: "lib/x86_64/libfoo.so" adds "x86_64". The HashSet removes duplicates found in
         * several APKs, so the returned order is not stable. APKs that fail to open are skipped.
         */
        fun findSupportedAbis(context: Context, libName: String): Array<String> {
            val pattern = Pattern.compile(
                "lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libName
            )
            val paths = getApkPaths(context)
            val abis: MutableSet<String> = HashSet<String>()
            for (path in paths) {
                var apk: ZipFile?
                try {
                    apk = ZipFile(File(path), 1)
                } catch (_: IOException) {
                    continue
                }
                val entries: Enumeration<out ZipEntry?> = apk!!.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val abiMather = pattern.matcher(entry!!.name)
                    if (abiMather.matches()) {
                        abis.add(abiMather.group(1))
                    }
                }
            }
            return abis.toTypedArray<String>()
        }

        @Throws(IOException::class)
        fun ensureWithinDirectory(path: String, directory: String): File {
            val file = File(path)
            val filePath = file.canonicalPath
            require(filePath.startsWith(directory)) {
                "Trying to open path outside of the expected directory. " +
                    (("File: " + filePath + " was expected to be within directory: " + directory) + ".")
            }
            return file
        }

        /**
         * Keeps only the text after the last '/', then turns every ".." and "/" into "_". Example:
         * "a/b/../x..y.txt" keeps "x..y.txt" and returns "x_y.txt". Trailing slashes are dropped
         * first, so "dir/" gives "dir".
         */
        fun sanitizeFileName(fileName: String?): String? {
            if (fileName == null) {
                return null
            }
            val unsafeParts = arrayOf("..", "/")

            var safeFileName = fileName.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()[fileName.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray().size - 1]
            for (unsafePart in unsafeParts) {
                safeFileName = safeFileName.replace(unsafePart, "_")
            }
            return safeFileName
        }

        /**
         * Without splits, the result has exactly one element. With splits, index 0 is the base
         * APK, followed by the splits in applicationInfo order.
         */
        fun getApkPaths(context: Context): Array<String?> {
            val appInfo = context.applicationInfo
            val splitApks = appInfo.splitSourceDirs
            if (splitApks == null || splitApks.isEmpty()
            ) {
                // Single APK
                return arrayOf<String?>(appInfo.sourceDir)
            }
            // Android package split
            val splitApkPaths = arrayOfNulls<String>(splitApks.size + 1)
            // Add common APK as first APK
            splitApkPaths[0] = appInfo.sourceDir
            System.arraycopy(splitApks, 0, splitApkPaths, 1, splitApks.size)
            return splitApkPaths
        }
    }
}
