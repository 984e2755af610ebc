/*
 * Drives the hot-update plug-in end to end under Robolectric. A local JDK HTTP server serves
 * signed zip packages built by the test. Calls go through a BinaryChannel as if sent from Dart,
 * and main-looper work is run by hand until each call is answered. Setup initializes with one
 * trusted RSA key and attaches the plug-in. The tests then call initialize again to act as app
 * restarts and check staging, trial, health reports, rollback, package checks, busy and cancel.
 */
package app.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import B7.FlutterPluginBinding;

import F7.BinaryChannel;
import F7.MethodResult;
import F7.h_2;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotUpdatePluginTest {
    /**
     * Static, so the key pair is generated once per class; packages are signed with its private
     * key and config trusts its public key as k1.
     */
    private static KeyPair keys;
    /**
     * Bodies by request path; a ConcurrentHashMap because the server thread reads what the test
     * thread puts.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counted down once the first bytes are flushed, so the cancel test knows a download is under
     * way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final BinaryChannel engine = new BinaryChannel();
    private final h_2 events = new h_2();
    private HttpServer server;
    private Context context;
    private JSONObject config;
    private String[] abis;

    @Before
    public void start() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        // Port 0 lets the system choose a free port, which serve reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // "/slow/..." sends half, then the rest once cancel is requested: the JDK's disconnect
            // waits for a read in progress to return.
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow/");
            // Unknown paths get 404 with no body, since -1 means no response body; the plug-in
            // reports this as http_error.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body, 0, slow ? body.length / 2 : body.length);
                    output.flush();
                    requested.countDown();
                    if (slow) {
                        // Waits at most 1000 rounds of 5 ms, about five seconds, for cancel before
                        // sending the second half.
                        for (int i = 0; i < 1000 && !HotUpdater.INSTANCE.getCancelRequested().get(); i++) {
                            Thread.sleep(5);
                        }
                        output.write(body, body.length / 2, body.length - body.length / 2);
                    }
                } catch (Exception ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        // Robolectric reports [armeabi-v7a] with a 64-bit process; the device here reports arm64.
        abis = Build.SUPPORTED_ABIS;
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        context = RuntimeEnvironment.getApplication();
        // Holds the same base build and revisions that buildPackage writes into every manifest,
        // allows plain http to localhost for the test server, and maps k1 to the test public key.
        config = new JSONObject()
                .put("baseBuild", "1.0.0+1")
                .put("engineRevision", "engine-1")
                .put("frameworkRevision", "framework-1")
                .put("allowLocalhostHttp", true)
                .put("publicKeys", new JSONObject().put("k1", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
        // Initialized before attaching, so calls are not refused as not_initialized.
        HotUpdateBootstrap.initialize(context, config);
        new HotUpdatePlugin().onAttachedToEngine(new FlutterPluginBinding(context, engine));
        // Listening on the events channel sets the stream handler's sink, so stagePatch's progress
        // lands in events.
        assertTrue(engine.listen("flutter_hot_update/events", events));
    }

    @After
    public void stop() {
        server.stop(0);
        // Restores the real ABI list so the replaced value does not outlive this test.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
    }

    /**
     * Lower-case hex SHA-256, the form listed for each file in the manifest.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** A signed package as the patch server ships it; a fault can spoil the signature or one payload. */
    private static byte[] buildPackage(String id, String fault) throws Exception {
        // Assets live under hot_update/<id>/flutter_assets, the prefix the manifest also names.
        String prefix = "hot_update/" + id + "/flutter_assets";
        Map<String, byte[]> files = Map.of(
                "libapp.so", ("compiled Dart code of " + id).getBytes(StandardCharsets.UTF_8),
                "assets/" + prefix + "/AssetManifest.bin", new byte[] {1, 2, 3},
                "assets/" + prefix + "/.hot_update_identity.json", new JSONObject().put("patchId", id).toString().getBytes(StandardCharsets.UTF_8));
        // Each file is listed with its size and digest before any fault is applied.
        JSONObject listed = new JSONObject();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            listed.put(file.getKey(), new JSONObject().put("size", file.getValue().length).put("sha256", sha256(file.getValue())));
        }
        // Schema 2 manifest signed under k1 for arm64-v8a, matching the ABI set in start and the
        // build and revisions in config.
        byte[] manifest = new JSONObject()
                .put("schemaVersion", 2).put("keyId", "k1").put("id", id).put("abi", "arm64-v8a")
                .put("baseBuild", "1.0.0+1").put("engineRevision", "engine-1").put("frameworkRevision", "framework-1")
                .put("assetsPrefix", prefix).put("files", listed)
                .toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        // For the signature fault other bytes are signed, so the shipped signature does not match
        // the shipped manifest.
        signature.update(fault.equals("signature") ? "another manifest".getBytes(StandardCharsets.UTF_8) : manifest);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest);
            zip.putNextEntry(new ZipEntry("manifest.sig"));
            zip.write(signature.sign());
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // Copied so flipping a bit never changes the bytes whose digest was listed.
                byte[] content = file.getValue().clone();
                // Flips one bit of libapp.so after its digest was listed, so only the checksum
                // check can fail.
                if (fault.equals("payload") && file.getKey().equals("libapp.so")) {
                    content[0] ^= 1;
                }
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(content);
            }
        }
        return bytes.toByteArray();
    }

    private String serve(String path, byte[] body) {
        served.put(path, body);
        // The URL carries the port the server chose at start.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs what is posted to the main thread until done holds, for ten seconds at most. */
    private static void runMainUntil(BooleanSupplier done) throws Exception {
        // Sleeping between idles lets the IO thread progress. The last idle runs whatever was
        // posted after done turned true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call from Dart, answered once the main thread has run what the plug-in posted. */
    private MethodResult call(String method, Map<String, Object> arguments) throws Exception {
        MethodResult result = engine.invokeMethod("flutter_hot_update", method, arguments);
        runMainUntil(() -> result.answered);
        assertTrue(result.answered);
        return result;
    }

    private Map<?, ?> status() throws Exception {
        return (Map<?, ?>) call("status", null).value;
    }

    private MethodResult stage(String id, String url) throws Exception {
        // Every staged download carries an Authorization header.
        return call("stagePatch", Map.of("patchId", id, "packageUrl", url, "headers", Map.of("Authorization", "Bearer t")));
    }

    @Test
    public void stagedPatchRunsOnTrialUntilReportedHealthy() throws Exception {
        Map<?, ?> before = status();
        // Before any patch nothing is running, the ABI is the one set in start, and release mode
        // is on for the test app.
        assertNull(before.get("runningPatchId"));
        assertEquals("arm64-v8a", before.get("abi"));
        assertEquals(true, before.get("releaseMode"));

        // Staging answers ready and leaves p1 pending; it runs only after the next initialize.
        MethodResult staged = stage("p1", serve("/p1.zip", buildPackage("p1", "")));
        assertEquals(Map.of("patchId", "p1", "phase", "ready"), staged.value);
        List<Object> phases = new ArrayList<>();
        for (Object event : events.events) {
            phases.add(((Map<?, ?>) event).get("phase"));
        }
        // Progress opens with downloading and ends with verifying then ready; events in between
        // are not checked.
        assertEquals("downloading", phases.get(0));
        assertEquals(Arrays.asList("verifying", "ready"), phases.subList(phases.size() - 2, phases.size()));
        assertEquals("p1", status().get("pendingPatchId"));

        // A restart promotes p1 to running on trial. Startup stays unconfirmed, and staging
        // another patch is refused until it is confirmed.
        HotUpdateBootstrap.initialize(context, config);
        assertEquals("p1", status().get("runningPatchId"));
        assertEquals(false, status().get("startupConfirmed"));
        assertEquals("startup_unconfirmed", stage("p2", serve("/p2.zip", buildPackage("p2", ""))).errorCode);

        // reportHealthy is refused with identity_mismatch when assetsKey does not name the running
        // patch.
        assertEquals("identity_mismatch", call("reportHealthy", Map.of("patchKey", "p1", "assetsKey", "p0")).errorCode);
        Map<?, ?> healthy = (Map<?, ?>) call("reportHealthy", Map.of("patchKey", "p1", "assetsKey", "p1")).value;
        assertEquals(true, healthy.get("startupConfirmed"));
        // Staging the patch that already runs answers phase current.
        assertEquals(Map.of("patchId", "p1", "phase", "current"), stage("p1", serve("/p1.zip", buildPackage("p1", ""))).value);

        // After confirmation a restart keeps p1 with startup confirmed, so no rollback happens.
        HotUpdateBootstrap.initialize(context, config);
        assertEquals("p1", status().get("runningPatchId"));
        assertEquals(true, status().get("startupConfirmed"));
    }

    @Test
    public void unconfirmedStartRollsBackAndThePatchIsRefused() throws Exception {
        // Two restarts without reportHealthy: the first puts p1 on trial, and the second finds the
        // trial still open and rolls it back.
        stage("p1", serve("/p1.zip", buildPackage("p1", "")));
        HotUpdateBootstrap.initialize(context, config);
        HotUpdateBootstrap.initialize(context, config);

        Map<?, ?> after = status();
        assertNull(after.get("runningPatchId"));
        assertEquals(List.of("p1"), after.get("failedPatchIds"));
        assertEquals("p1", after.get("lastRollback"));
        // A rolled-back patch is refused with patch_failed when staged again.
        assertEquals("patch_failed", stage("p1", serve("/p1.zip", buildPackage("p1", ""))).errorCode);
    }

    @Test
    public void storedPatchThatFailsVerificationIsRolledBack() throws Exception {
        stage("p1", serve("/p1.zip", buildPackage("p1", "")));
        // With no trusted keys the stored p1 fails verification at the next release start, which
        // rolls it back.
        config.put("publicKeys", new JSONObject());
        HotUpdateBootstrap.initialize(context, config);

        assertNull(status().get("runningPatchId"));
        assertEquals("p1", status().get("lastRollback"));
    }

    @Test
    public void packagesThatFailTheChecksAreRejected() throws Exception {
        // Each fault gets its own code: a bad signature, a flipped payload bit, a package whose id
        // differs from the requested one, plain http to a non-local host, a 404, and an id
        // containing a path.
        assertEquals("signature_invalid", stage("p1", serve("/sig.zip", buildPackage("p1", "signature"))).errorCode);
        assertEquals("checksum_invalid", stage("p1", serve("/payload.zip", buildPackage("p1", "payload"))).errorCode);
        assertEquals("incompatible", stage("p2", serve("/p1.zip", buildPackage("p1", ""))).errorCode);
        assertEquals("insecure_url", stage("p1", "http://patches.example.com/p1.zip").errorCode);
        assertEquals("http_error", stage("p1", "http://127.0.0.1:" + server.getAddress().getPort() + "/none").errorCode);
        assertEquals("invalid_request", stage("../p1", serve("/p1.zip", buildPackage("p1", ""))).errorCode);
        // A limit of 100 bytes is below the size of any package built here, so the download is
        // refused as too_large.
        config.put("maxPackageBytes", 100);
        assertEquals("too_large", stage("p1", serve("/p1.zip", buildPackage("p1", ""))).errorCode);
        // None of these failures leaves a pending patch behind.
        assertNull(status().get("pendingPatchId"));
    }

    @Test
    public void busyCancelledAndUninitializedCallsAreRefused() throws Exception {
        // With the busy flag already set, staging is refused with busy.
        HotUpdater.INSTANCE.getDownloadBusy().set(true);
        assertEquals("busy", stage("p1", serve("/p1.zip", buildPackage("p1", ""))).errorCode);
        HotUpdater.INSTANCE.getDownloadBusy().set(false);

        // Not awaited: the slow path holds the download open mid-read so cancel can arrive.
        MethodResult pending = engine.invokeMethod("flutter_hot_update", "stagePatch",
                Map.of("patchId", "p1", "packageUrl", serve("/slow/p1.zip", buildPackage("p1", ""))));
        // Waits until the server has flushed the first half of the body.
        runMainUntil(() -> requested.getCount() == 0);
        assertTrue(call("cancel", null).answered);
        runMainUntil(() -> pending.answered);
        // The interrupted download ends with cancelled and releases the busy flag.
        assertEquals("cancelled", pending.errorCode);
        assertFalse(HotUpdater.INSTANCE.getDownloadBusy().get());

        // Once initialized is cleared, even status is refused.
        HotUpdater.INSTANCE.setInitialized(false);
        assertEquals("not_initialized", call("status", null).errorCode);
    }
}
