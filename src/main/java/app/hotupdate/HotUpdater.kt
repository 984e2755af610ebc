/*
 * Downloads, checks and stages signed code-and-assets patch packages, and keeps a JSON state
 * recording which patch is pending, healthy, failed or on trial. stagePatch drives the flow. It
 * checks preconditions under lock, fetches the ZIP with downloadFile, and validates its raw
 * structure and signed manifest through readAndVerifyPackage and verifyManifest. It then extracts
 * libapp.so into a staging directory, renames that directory to a per-patch directory and records
 * the patch as pending. state, runningPatchId and releaseMode are read and changed under lock,
 * while downloadBusy and cancelRequested allow one download at a time and let it be cancelled.
 * appContext, config and state are lateinit and must be set, with initialized true, before
 * reportHealthy, status or stagePatch will run.
 */
package app.hotupdate

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import java.util.zip.ZipException
import java.util.zip.ZipFile

object HotUpdater {
    /**
     * Monitor that guards reads and writes of state and runningPatchId across threads;
     * persistState and pruneInactivePatches rely on their callers holding it.
     */
    val lock = Any()
    lateinit var appContext: Context
    lateinit var config: JSONObject
    /**
     * Checked by the public entry points, which throw not_initialized while it is false.
     */
    var initialized = false

    /**
     * Keys used here are active, previous, pending, healthy, failed, trial and lastRollback; the
     * arrays are read through readPatchIdList.
     */
    lateinit var state: JSONObject
    /**
     * An empty value means no patch is running; status reports it as null and the health log
     * prints APK.
     */
    var runningPatchId: String = ""
    /**
     * When false, stagePatch refuses to run and reportHealthy only logs and returns status.
     */
    var releaseMode = false

    @Volatile
    var activeConnection: HttpURLConnection? = null
    /**
     * Taken with compareAndSet in stagePatch and released in its finally block, so at most one
     * staging run proceeds at a time.
     */
    val downloadBusy = AtomicBoolean(false)
    /**
     * Polled in the download and hashing loops; stagePatch resets it at the start of each run.
     */
    val cancelRequested = AtomicBoolean(false)

    /**
     * Takes the first device ABI that matches the process bitness. A 64-bit process on a device
     * listing arm64-v8a and armeabi-v7a gets arm64-v8a, while a 32-bit process gets armeabi-v7a.
     */
    val supportedAbi: String
        get() {
            val process64 = Process.is64Bit()
            return Build.SUPPORTED_ABIS.firstOrNull { if (process64) it == "arm64-v8a" || it == "x86_64" else it == "armeabi-v7a" || it == "x86" }
                ?: throw HotUpdateException("unsupported_abi", "Unsupported process ABI")
        }

    /**
     * Deletes every subdirectory whose name is not the active, previous or pending ID. Leftover
     * staging directories are removed too, because they are directories and never match those IDs.
     */
    fun pruneInactivePatches() {
        val protectedIds = setOf(state.optString("active"), state.optString("previous"), state.optString("pending"))
        patchesDir.listFiles()?.filter { it.isDirectory && it.name !in protectedIds }?.forEach { it.deleteRecursively() }
    }

    /**
     * The check requires both loaded identities to equal the selected patch. On success it adds
     * the running ID to healthy, clears trial so that another patch may be staged, persists the
     * state and returns the fresh status map.
     */
    fun reportHealthy(patchKey: String, assetsKey: String): Map<String, Any?> = synchronized(lock) {
        if (!initialized) {
            throw HotUpdateException("not_initialized", "Call HotUpdateBootstrap.initialize in Application first")
        }
        if (releaseMode) {
            if (patchKey != runningPatchId || assetsKey != runningPatchId) {
                throw HotUpdateException(
                    "identity_mismatch",
                    "Loaded Dart patch differs from selected patch; restart to roll back",
                )
            }
            val healthy = readPatchIdList("healthy").toMutableSet()
            if (runningPatchId.isNotEmpty()) healthy.add(runningPatchId)
            state.put("healthy", JSONArray(healthy.toList())).put("trial", false)
            persistState()
        }
        Log.i("HotUpdate", "HEALTHY ${runningPatchId.ifEmpty { "APK" }}")
        status()
    }

    /**
     * Gives a snapshot of the state under lock; startupConfirmed is the inverse of the trial flag,
     * so it is true when trial is absent.
     */
    fun status(): Map<String, Any?> = synchronized(lock) {
        if (!initialized) {
            throw HotUpdateException("not_initialized", "Call HotUpdateBootstrap.initialize in Application first")
        }
        mapOf(
            "runningPatchId" to runningPatchId.ifEmpty { null },
            "pendingPatchId" to state.optString("pending").ifEmpty { null },
            "failedPatchIds" to readPatchIdList("failed").toList(),
            "baseBuild" to config.getString("baseBuild"),
            "abi" to supportedAbi,
            "releaseMode" to releaseMode,
            "startupConfirmed" to !state.optBoolean("trial"),
            "lastRollback" to state.optString("lastRollback").ifEmpty { null },
        )
    }

    val patchesDir: File
        get() = File(appContext.filesDir, "flutter_hot_update_v1").apply { mkdirs() }

    /**
     * A missing array yields an empty set, and repeated IDs collapse into one.
     */
    fun readPatchIdList(name: String): Set<String> {
        val array = state.optJSONArray(name)
        return List(array?.length() ?: 0) { array!!.getString(it) }.toSet()
    }

    /**
     * Streams the input to SHA-256 and closes it. Because the read fails once total passes
     * expectedSize, an oversized stream is never read in full. With expectedSize 10, a 12-byte
     * stream fails during the read that crosses 10, and an 8-byte stream fails the final equality
     * check. Cancellation is honoured only while a download holds downloadBusy.
     */
    fun InputStream.computeSha256Hex(expectedSize: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                if (cancelRequested.get() && downloadBusy.get()) {
                    throw HotUpdateException("cancelled", "Verification cancelled")
                }
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > expectedSize) {
                    throw HotUpdateException("checksum_invalid", "File exceeds signed size")
                }
                digest.update(buffer, 0, read)
            }
        }
        if (total != expectedSize) {
            throw HotUpdateException("checksum_invalid", "File size mismatch")
        }
        // Yields 64 lowercase hex characters, the same format that verifyManifest requires for
        // signed digests.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Redirects are followed by hand so that each hop passes the scheme and credential checks. The
     * loop allows six requests in all: a redirect on the sixth one pushes the counter to 6 and
     * ends in Too many redirects.
     */
    fun downloadFile(
        url: String,
        destination: File,
        maxBytes: Long,
        headers: Map<String, String>,
        onProgress: (Long, Long) -> Unit,
    ) {
        val origin = URL(url)
        var current = origin
        var redirects = 0
        while (redirects < 6) {
            if (cancelRequested.get()) {
                throw HotUpdateException("cancelled", "Download cancelled")
            }
            // Plain HTTP is accepted only when config enables it and the current host is one of
            // the listed loopback names; every other URL must use HTTPS.
            val localhostAllowed = config.optBoolean("allowLocalhostHttp") &&
                current.host in setOf("127.0.0.1", "localhost", "::1")
            if (current.protocol != "https" && (current.protocol != "http" || !localhostAllowed)) {
                throw HotUpdateException("insecure_url", "HTTPS is required")
            }
            if (current.userInfo != null) {
                throw HotUpdateException("invalid_request", "URL credentials are not supported")
            }
            val connection = current.openConnection() as HttpURLConnection
            activeConnection = connection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Automatic redirects are off so that the loop sees every Location and applies the
            // checks above to it.
            connection.instanceFollowRedirects = false
            // Caller-supplied headers only go to the original origin, never to redirect targets.
            if (current.protocol == origin.protocol && current.host == origin.host && current.port == origin.port) {
                for ((key, value) in headers) {
                    connection.setRequestProperty(key, value)
                }
            }
            // Identity encoding keeps the received byte count and Content-Length in the same units
            // as maxBytes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            try {
                val responseCode = connection.responseCode
                if (responseCode in listOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location")
                        ?: throw HotUpdateException("http_error", "Redirect without location")
                    // A relative Location is resolved against the URL that returned it.
                    current = URL(current, location)
                } else {
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw HotUpdateException("http_error", "HTTP $responseCode")
                    }
                    // A missing or non-numeric header gives -1, which reaches onProgress as the
                    // total; stagePatch clamps it to 0.
                    val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    // This early reject covers only a declared length; the streaming loop enforces
                    // maxBytes again because the header may be absent or wrong.
                    if (contentLength > maxBytes) {
                        throw HotUpdateException("too_large", "Download exceeds size limit")
                    }
                    connection.inputStream.use { input ->
                        FileOutputStream(destination).use { output ->
                            val buffer = ByteArray(65536)
                            var received = 0L
                            while (true) {
                                if (cancelRequested.get()) {
                                    throw HotUpdateException("cancelled", "Download cancelled")
                                }
                                val read = input.read(buffer)
                                if (read < 0) break
                                received += read
                                if (received > maxBytes) {
                                    throw HotUpdateException("too_large", "Download exceeds size limit")
                                }
                                output.write(buffer, 0, read)
                                onProgress(received, contentLength)
                            }
                            // Forces the written bytes to storage before verification reads the
                            // file back.
                            output.fd.sync()
                        }
                    }
                    return
                }
            } finally {
                // Runs after every hop, including the successful return, so no connection stays
                // open.
                connection.disconnect()
                activeConnection = null
            }
            redirects++
        }
        throw HotUpdateException("http_error", "Too many redirects")
    }

    /**
     * Returns phase current when the requested ID is already running, and phase ready after
     * staging. Failures during cancellation surface as cancelled.
     */
    fun stagePatch(arguments: Map<String, Any?>, progress: ProgressSink): Map<String, Any?> {
        if (!initialized) {
            throw HotUpdateException("not_initialized", "Call HotUpdateBootstrap.initialize in Application first")
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw HotUpdateException(
                "unsupported_android",
                "Code and assets updates require Android 11 or newer",
            )
        }
        if (!releaseMode) {
            throw HotUpdateException("release_only", "AOT hot update requires a release build")
        }
        // The busy check comes before the try, so a rejected caller never reaches the finally
        // block that would clear the flag held by the running download.
        if (!downloadBusy.compareAndSet(false, true)) {
            throw HotUpdateException("busy", "Another download is in progress")
        }
        cancelRequested.set(false)
        val requestedId = arguments["patchId"] as? String ?: ""
        // A random, dot-prefixed name cannot match a valid patch ID. Creating it inside patchesDir
        // lets the later renameTo stay within one directory tree.
        val staging = File(patchesDir, ".staging-${UUID.randomUUID()}")
        try {
            // IDs of 1 to 80 letters, digits, underscores or hyphens are safe as directory names
            // and cannot start with a dot.
            if (!Pattern.matches("[A-Za-z0-9_-]{1,80}", requestedId))
                throw HotUpdateException("invalid_request", "Invalid patch ID")
            synchronized(lock) {
                if (requestedId in readPatchIdList("failed")) {
                    throw HotUpdateException("patch_failed", "Patch previously failed startup")
                }
                // While a staged patch is on trial, reportHealthy must clear trial before another
                // download is allowed.
                if (state.optBoolean("trial")) {
                    throw HotUpdateException(
                        "startup_unconfirmed",
                        "Confirm startup before downloading another patch",
                    )
                }
                // Returning here still runs the finally block, which releases downloadBusy.
                if (runningPatchId == requestedId) return mapOf("patchId" to requestedId, "phase" to "current")
            }

            val headers = arguments["headers"] as? Map<String, String> ?: emptyMap()
            staging.mkdirs()
            val packageFile = File(staging, "package.zip")
            progress.report(
                mapOf(
                    "patchId" to requestedId,
                    "phase" to "downloading",
                    "received" to 0L,
                    "total" to 0L,
                ),
            )
            // The default package limit is 268435456 bytes, which is 256 MiB.
            downloadFile(
                arguments["packageUrl"] as? String ?: throw HotUpdateException("invalid_request", "Missing packageUrl"),
                packageFile,
                config.optLong("maxPackageBytes", 268435456L),
                headers,
            ) { received, total ->
                progress.report(
                    mapOf(
                        "patchId" to requestedId,
                        "phase" to "downloading",
                        "received" to received,
                        "total" to total.coerceAtLeast(0L),
                    ),
                )
            }
            progress.report(
                mapOf(
                    "patchId" to requestedId,
                    "phase" to "verifying",
                    "received" to packageFile.length(),
                    "total" to packageFile.length(),
                ),
            )
            val manifest = readAndVerifyPackage(packageFile, requestedId)
            val permanent = File(patchesDir, requestedId)
            // When the ID already exists, the stored copy is fully re-verified and the new package
            // must be byte-identical by length and SHA-256. Otherwise the reuse is rejected, and
            // the existing directory is left untouched.
            if (permanent.exists()) {
                verifyStoredPatch(requestedId)
                val existing = File(permanent, "package.zip")
                if (
                    existing.length() != packageFile.length() ||
                    FileInputStream(existing).computeSha256Hex(existing.length()) !=
                    FileInputStream(packageFile).computeSha256Hex(packageFile.length())
                ) {
                    throw HotUpdateException("id_conflict", "Patch ID cannot be reused")
                }
            } else {
                val libappSize = manifest.getJSONObject("files").getJSONObject("libapp.so").getLong("size")
                // Reserves room for the extracted library plus an 8388608-byte (8 MiB) margin.
                if (patchesDir.usableSpace < libappSize + 8388608L) {
                    throw HotUpdateException("no_space", "Insufficient storage")
                }
                // Only libapp.so is extracted. package.zip stays in the staging directory and
                // moves with it, so verifyStoredPatch later finds both files.
                ZipFile(packageFile).use { zip ->
                    zip.getInputStream(zip.getEntry("libapp.so")).use { input ->
                        FileOutputStream(File(staging, "libapp.so")).use { output ->
                            input.copyTo(output)
                            output.fd.sync()
                        }
                    }
                }
                // Re-hashes the extracted copy against the signed digest, so a fault during
                // extraction cannot be committed.
                verifyLibappDigest(manifest, File(staging, "libapp.so"))
                // This is the last cancellation point; once the rename succeeds, the patch is
                // committed.
                if (cancelRequested.get()) {
                    throw HotUpdateException("cancelled", "Download cancelled")
                }
                if (!staging.renameTo(permanent)) {
                    throw HotUpdateException("storage_error", "Could not commit patch files")
                }
            }
            // The pending ID is persisted before pruning, so the newly staged directory stays
            // protected.
            synchronized(lock) {
                state.put("pending", requestedId)
                persistState()
                pruneInactivePatches()
            }
            progress.report(mapOf("patchId" to requestedId, "phase" to "ready", "received" to 0L, "total" to 0L))
            Log.i("HotUpdate", "STAGED $requestedId")
            return mapOf("patchId" to requestedId, "phase" to "ready")
        } catch (exception: HotUpdateException) {
            // While cancellation is requested, any failure is reported as cancelled; otherwise the
            // specific error passes through.
            if (cancelRequested.get()) throw HotUpdateException("cancelled", "Download cancelled")
            throw exception
        } catch (_: Exception) {
            if (cancelRequested.get()) throw HotUpdateException("cancelled", "Download cancelled")
            // Non-HotUpdate failures such as IO or JSON errors collapse into one generic code.
            throw HotUpdateException("download_failed", "Download or storage operation failed")
        } finally {
            // After a successful rename the staging path no longer exists, so this only cleans up
            // failed or early-returned runs.
            staging.deleteRecursively()
            activeConnection = null
            downloadBusy.set(false)
        }
    }

    /**
     * The signed size is passed as the expected length, so a length difference also fails as
     * checksum_invalid.
     */
    fun verifyLibappDigest(manifest: JSONObject, libapp: File) {
        val signed = manifest.getJSONObject("files").getJSONObject("libapp.so")
        val actual = FileInputStream(libapp).computeSha256Hex(signed.getLong("size"))
        if (actual != signed.getString("sha256")) throw HotUpdateException("checksum_invalid", "Library digest mismatch")
    }

    /**
     * Validation runs in two passes. The first parses the end of the raw ZIP to reject split,
     * ZIP64 or malformed layouts before ZipFile opens the file. The second checks the member
     * inventory, the manifest signature, each payload digest and the resource identity. It returns
     * the verified manifest.
     */
    fun readAndVerifyPackage(packageFile: File, requestedPatchId: String): JSONObject {
        if (packageFile.length() > config.optLong("maxPackageBytes", 268435456L)) {
            throw HotUpdateException("too_large", "Package exceeds limit")
        }
        RandomAccessFile(packageFile, "r").use { file ->
            val length = file.length()
            if (length < 22L) throw HotUpdateException("manifest_invalid", "Truncated ZIP")
            // The end-of-central-directory record lies within the last 22 bytes plus a comment of up to 64 KiB.
            val tailSize = minOf(length, 65557L).toInt()
            val tailOffset = length - tailSize
            val tail = ByteArray(tailSize).also { file.seek(tailOffset); file.readFully(it) }
            // Little-endian readers over the tail buffer, as ZIP header fields are stored
            // little-endian.
            fun u16(offset: Int) = (tail[offset].toInt() and 255) or ((tail[offset + 1].toInt() and 255) shl 8)
            fun u32(offset: Int) = u16(offset).toLong() or (u16(offset + 2).toLong() shl 16)
            var eocd = -1
            // Scans backward from the last possible start. A match also needs the comment-length
            // field to end exactly at end of file, so trailing bytes after the comment are
            // rejected.
            for (position in tailSize - 22 downTo 0) {
                if (u32(position) == 0x06054b50L && position + 22 + u16(position + 20) == tailSize) {
                    eocd = position
                    break
                }
            }
            if (eocd < 0) throw HotUpdateException("manifest_invalid", "Missing ZIP directory")
            // Absolute file offset of the end-of-central-directory record.
            val directoryOffset = tailOffset + eocd
            // A ZIP64 locator would sit directly before the end-of-central-directory record.
            if (directoryOffset >= 20L) {
                file.seek(directoryOffset - 20L)
                // readInt reads big-endian, so the bytes are reversed before comparing with the
                // little-endian signature.
                if (Integer.reverseBytes(file.readInt()) == 0x07064b50) {
                    throw HotUpdateException("manifest_invalid", "ZIP64 archives are unsupported")
                }
            }
            val count = u16(eocd + 10)
            // The two extra members allowed are manifest.json and manifest.sig.
            val maxMembers = config.optInt("maxFiles", 10000) + 2
            // Disk numbers must be zero and this-disk and total entry counts must agree; a count
            // of 65535 is the ZIP64 marker.
            if (u16(eocd + 4) != 0 || u16(eocd + 6) != 0 || u16(eocd + 8) != count || count == 65535) {
                throw HotUpdateException("manifest_invalid", "Split/ZIP64 archives are unsupported")
            }
            if (count > maxMembers) throw HotUpdateException("too_large", "ZIP directory exceeds limit")
            // The directory size is capped per allowed member. With the default 10002 members, the
            // cap is 5581116 bytes.
            if (u32(eocd + 12) > maxMembers * 558L) throw HotUpdateException("too_large", "ZIP directory exceeds limit")
            // The central directory must end exactly where the end record starts, leaving no gap
            // between them.
            if (u32(eocd + 16) + u32(eocd + 12) != directoryOffset) {
                throw HotUpdateException("manifest_invalid", "Invalid ZIP directory bounds")
            }
        }
        val zip = try { ZipFile(packageFile) } catch (_: ZipException) {
            throw HotUpdateException("manifest_invalid", "Invalid ZIP archive")
        }
        zip.use { packageZip ->
            val seen = mutableSetOf<String>()
            packageZip.entries().asSequence().forEach {
                // Each name may appear only once and directory entries are refused, so the
                // inventory comparison below sees an exact set.
                if (it.isDirectory || !seen.add(it.name)) {
                    throw HotUpdateException("manifest_invalid", "Duplicate or directory ZIP member")
                }
                if (seen.size > config.optInt("maxFiles", 10000) + 2) {
                    throw HotUpdateException("too_large", "Too many ZIP members")
                }
            }
            // Reads a member into memory. The declared size is checked first, and the bytes
            // actually read are checked again while streaming, since the two can differ.
            fun read(name: String, limit: Int): ByteArray {
                val entry = packageZip.getEntry(name) ?: throw HotUpdateException("manifest_invalid", "Missing $name")
                if (entry.size < 0L || entry.size > limit) throw HotUpdateException("too_large", "Oversized $name")
                return packageZip.getInputStream(entry).use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        if (output.size() + count > limit) {
                            throw HotUpdateException("too_large", "Oversized $name")
                        }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
            }
            // The manifest may be up to 2 MiB and the signature up to 8 KiB.
            val manifest = verifyManifest(read("manifest.json", 2097152), read("manifest.sig", 8192))
            if (manifest.getString("id") != requestedPatchId)
                throw HotUpdateException("incompatible", "Requested patch ID mismatch")
            val files = manifest.getJSONObject("files")
            // The ZIP must hold exactly the signed files plus the two metadata members: nothing
            // extra and nothing missing.
            if (seen != files.keys().asSequence().toSet() + setOf("manifest.json", "manifest.sig")) {
                throw HotUpdateException("manifest_invalid", "ZIP inventory differs from signed manifest")
            }
            files.keys().asSequence().forEach { name ->
                val entry = packageZip.getEntry(name)
                val expected = files.getJSONObject(name)
                // Both the size in the ZIP entry and the streamed digest must match the signed
                // values.
                if (
                    entry.size != expected.getLong("size") ||
                    packageZip.getInputStream(entry).computeSha256Hex(expected.getLong("size")) != expected.getString("sha256")
                ) {
                    throw HotUpdateException("checksum_invalid", "Payload digest mismatch")
                }
            }
            // For ID p1, this reads assets/hot_update/p1/flutter_assets/.hot_update_identity.json,
            // capped at 1024 bytes.
            val identity = JSONObject(String(read("assets/${manifest.getString("assetsPrefix")}/.hot_update_identity.json", 1024)))
            if (identity.optString("patchId") != requestedPatchId) {
                throw HotUpdateException("identity_mismatch", "Resource identity mismatch")
            }
            return manifest
        }
    }

    /**
     * Re-runs full package validation on the stored package.zip, then checks the stored libapp.so
     * against that manifest.
     */
    fun verifyStoredPatch(patchId: String) {
        if (!Pattern.matches("[A-Za-z0-9_-]{1,80}", patchId)) {
            throw HotUpdateException("manifest_invalid", "Invalid stored patch ID")
        }
        val directory = File(patchesDir, patchId)
        verifyLibappDigest(readAndVerifyPackage(File(directory, "package.zip"), patchId), File(directory, "libapp.so"))
    }

    /**
     * The signature is checked over the raw manifest bytes before any other field is trusted.
     * keyId selects a Base64 X.509 RSA key from config publicKeys. Any key or verification
     * exception counts as a mismatch.
     */
    fun verifyManifest(manifestBytes: ByteArray, signatureBytes: ByteArray): JSONObject {
        val manifest = try { JSONObject(String(manifestBytes, Charsets.UTF_8)) } catch (_: Exception) {
            throw HotUpdateException("manifest_invalid", "Invalid manifest")
        }
        val keyId = manifest.optString("keyId")
        val encodedKey = config.getJSONObject("publicKeys").optString(keyId)
        if (encodedKey.isEmpty()) throw HotUpdateException("signature_invalid", "Unknown signing key")
        val verified = try {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(encodedKey, Base64.DEFAULT)))
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey); signature.update(manifestBytes); signature.verify(signatureBytes)
        } catch (_: Exception) { false }
        if (!verified) throw HotUpdateException("signature_invalid", "Signature mismatch")

        if (manifest.optInt("schemaVersion") != 2) {
            throw HotUpdateException("manifest_invalid", "Unsupported manifest schema")
        }
        // The patch must target the exact base build, engine revision and framework revision
        // configured for this app.
        if (
            manifest.optString("baseBuild") != config.getString("baseBuild") ||
            manifest.optString("engineRevision") != config.getString("engineRevision") ||
            manifest.optString("frameworkRevision") != config.getString("frameworkRevision")
        ) {
            throw HotUpdateException("incompatible", "Base build mismatch")
        }
        if (manifest.optString("abi") != supportedAbi) {
            throw HotUpdateException("incompatible", "ABI mismatch")
        }
        val patchId = manifest.optString("id")
        if (!Pattern.matches("[A-Za-z0-9_-]{1,80}", patchId)) {
            throw HotUpdateException("manifest_invalid", "Invalid patch ID")
        }
        // The assets prefix is bound to the ID; for ID p1 it must be hot_update/p1/flutter_assets.
        val expectedAssetsPrefix = "hot_update/${manifest.getString("id")}/flutter_assets"
        if (manifest.optString("assetsPrefix") != expectedAssetsPrefix) {
            throw HotUpdateException("manifest_invalid", "Invalid assets prefix")
        }
        val files = manifest.optJSONObject("files") ?: throw HotUpdateException("manifest_invalid", "Missing files")
        if (files.length() > config.optInt("maxFiles", 10000)) {
            throw HotUpdateException("too_large", "Too many files")
        }
        val paths = files.keys()
        var unpackedBytes = 0L
        while (paths.hasNext()) {
            val path = paths.next()
            val pathBytes = path.toByteArray(Charsets.UTF_8)
            val insideAssets = path.startsWith("assets/$expectedAssetsPrefix/")
            val supplementalLibrary = path == "libapp.so"
            // A path is accepted only if it is at most 512 UTF-8 bytes, has no backslash or NUL,
            // and has no empty, dot or dot-dot segment. It must also lie under the patch's assets
            // prefix or be exactly libapp.so. A leading slash produces an empty segment and is
            // refused.
            if (
                pathBytes.size > 512 || path.contains('\\') || path.contains('\u0000') ||
                path.split('/').any { it.isEmpty() || it == "." || it == ".." } ||
                (!insideAssets && !supplementalLibrary)
            ) {
                throw HotUpdateException("manifest_invalid", "Unsafe payload path")
            }
            val metadata = files.getJSONObject(path)
            val size = metadata.optLong("size", -1L)
            val unpackedLimit = config.optLong("maxUnpackedBytes", 512L * 1024L * 1024L)
            // Compares against limit minus size instead of adding, so the running total cannot
            // overflow. With a limit of 100, a running total of 70 and a next size of 40, the
            // check 70 > 60 rejects the file.
            if (size < 0 || size > unpackedLimit || unpackedBytes > unpackedLimit - size) {
                throw HotUpdateException("too_large", "Unpacked size exceeds limit")
            }
            unpackedBytes += size
            if (!Pattern.matches("[a-f0-9]{64}", metadata.optString("sha256"))) {
                throw HotUpdateException("manifest_invalid", "Invalid digest")
            }
        }
        // A usable snapshot needs a non-empty libapp.so, an AssetManifest.bin and the identity
        // file under the assets prefix.
        if (
            !files.has("libapp.so") ||
            files.getJSONObject("libapp.so").getLong("size") <= 0L ||
            !files.has("assets/$expectedAssetsPrefix/AssetManifest.bin") ||
            !files.has("assets/$expectedAssetsPrefix/.hot_update_identity.json")
        ) {
            throw HotUpdateException("manifest_invalid", "Incomplete code and assets snapshot")
        }
        return manifest
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite, so a reader sees either
     * the old or the new state. failWrite discards a partial write. Both shown callers invoke this
     * under lock.
     */
    fun persistState() {
        val atomicFile = AtomicFile(File(patchesDir, "state.json"))
        val output = atomicFile.startWrite()
        try {
            output.write(state.toString().toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(output)
        } catch (exception: Exception) {
            atomicFile.failWrite(output)
            throw exception
        }
    }
}
