/*
 * Drives the SignalBridge that a freshly started MainActivity registers as AndroidBridge, calling
 * its methods the way page JavaScript would. It checks what the activity sends back to the page
 * through evaluated scripts. Each test starts the app in startApp, then shapes the simulated
 * phone: permissions, the cell list, package and signature info, a local HTTP server or an SMS
 * binder. It then calls one bridge method. Results that arrive later are gathered by runPhone,
 * which steps the main looper and records each new evaluated script; awaitPage polls those records
 * in real time and parses the JSON out of the matching script.
 */
package fr.zallenex.gestplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;

/** Each AndroidBridge job, called on the bridge that the started MainActivity registers, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class SignalBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowWebView webView;
    private SignalBridge bridge;
    /**
     * Every script recorded since the test began, oldest first; awaitPage searches from the front,
     * so a test that calls a method twice clears this list to avoid matching the first reply.
     */
    private final List<String> evaluated = new ArrayList<>();
    /**
     * The exact String object recorded last; runPhone compares against it by identity.
     */
    private String lastEvaluated;
    /**
     * Stays null unless serve ran, so stopServer only stops a server that exists.
     */
    private HttpServer server;

    @Before
    public void startApp() {
        activity = PhoneStart.startApp();
        webView = shadowOf(activity.getBridge().getWebView());
        // The cast fails the test if the registered interface is not a SignalBridge.
        bridge = (SignalBridge) webView.getJavascriptInterface("AndroidBridge");
        // Lets start-up tasks run first, so their scripts are not mistaken for replies to the
        // bridge calls.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    // ---- the phone's parts and the page's view ----

    private static CellInfo lte(boolean registered, int ci, int earfcn, int rsrp, int rsrq, int rssnr) {
        // Only the registered flag, ci, earfcn, rsrp, rsrq and rssnr are set; every other field
        // keeps the builder default.
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setEarfcn(earfcn).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                .setRsrp(rsrp).setRsrq(rsrq).setRssnr(rssnr).build())
            .build();
    }

    private static CellInfo nr(int rsrp, int rsrq, int sinr) {
        // Always registered, with no cell identity set, so only the three signal values can reach
        // the page.
        return CellInfoNrBuilder.newBuilder().setRegistered(true)
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder()
                .setSsRsrp(rsrp).setSsRsrq(rsrq).setSsSinr(sinr).build())
            .build();
    }

    private void setCells(CellInfo... cells) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Replaces the whole list the telephony manager reports; setCells() with no arguments
        // gives an empty list, which the no_cells case uses.
        shadowOf(tm).setAllCellInfo(Arrays.asList(cells));
    }

    /** Runs one task of the main looper, or waits a little, keeping each script the WebView evaluates. */
    private void runPhone() throws InterruptedException {
        // When the looper is idle, the work still to come is posted from other threads, such as
        // the scan loop and the download, so the loop sleeps 10 ms instead of spinning.
        if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        else shadowOf(Looper.getMainLooper()).runOneTask();
        String js = webView.getLastEvaluatedJavascript();
        // The comparison is by identity, not equals, so a later script with the same text as the
        // previous one is still recorded; a script evaluated and overwritten within one task is
        // never seen.
        if (js != null && js != lastEvaluated) evaluated.add(lastEvaluated = js);
    }

    /** Runs the phone until the page is sent a script that holds text, and gives the JSON it carries. */
    private JSONObject awaitPage(String text) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String js : evaluated) {
                // The JSON is cut from the first '{' to the last '}', so the test expects the
                // payload to be the only braced text in the script.
                if (js.contains(text)) return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
            }
            runPhone();
        }
        // Reached only after 10 s of real time without a match; the message lists every recorded
        // script to show what the page did get.
        throw new AssertionError("the page was not sent " + text + "; it was sent " + evaluated);
    }

    private long signalsSentWithin(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) runPhone();
        // The count covers every recorded dispatch since the last clear, not only those from this
        // window; the scan test relies on that by comparing two running totals.
        return evaluated.stream().filter(js -> js.contains("_signalDispatch(")).count();
    }

    private JSONObject signalSent() throws Exception {
        // The reply is not the return value: it comes later as a _signalDispatch(...) script,
        // which awaitPage waits for.
        bridge.getLiveSignal();
        return awaitPage("_signalDispatch(");
    }

    // ---- safe areas ----

    @Test
    public void safeAreasReachThePageInDp() {
        float d = activity.getResources().getDisplayMetrics().density;
        // Runs the activity's delayed start-up tasks, up to 1.3 s ahead, before the insets are
        // dispatched, so none of them can replace the script checked below.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        // Inset sizes are given in pixels as dp times density, such as round(30 × 2.0) = 60 px at
        // density 2, so the expected CSS values are the dp numbers 30, 48, 20 and 24 whatever the
        // density.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, Math.round(30 * d), 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, Math.round(24 * d), Math.round(48 * d)))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(Math.round(20 * d), 0, 0, 0))
            .build();

        ViewCompat.dispatchApplyWindowInsets(activity.getBridge().getWebView(), insets);
        ShadowLooper.idleMainLooper();

        // Top comes from the status bar, bottom and right from the navigation bar and left from
        // the display cutout, and the four properties must be set in this order.
        assertEquals("document.documentElement.style.setProperty('--safe-top','30px');"
            + "document.documentElement.style.setProperty('--safe-bottom','48px');"
            + "document.documentElement.style.setProperty('--safe-left','20px');"
            + "document.documentElement.style.setProperty('--safe-right','24px');",
            webView.getLastEvaluatedJavascript());
    }

    // ---- getLiveSignal ----

    @Test
    public void liveSignalSendsTheFirstLteCellAndTheSecondAsSim2() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The ci value 101 × 256 + 7 = 25863 is expected back as eNB 101 and cell 7, that is, ci
        // divided by 256 and its remainder. The unregistered LTE cell (-120) is passed over in
        // favour of the registered one (-95), and the NR cell becomes the second reading.
        setCells(lte(false, 1, 1, -120, -20, 1), lte(true, 101 * 256 + 7, 6300, -95, -10, 12), nr(-88, -11, 20));

        JSONObject s = signalSent();

        assertEquals(-95, s.getInt("4g_rsrp"));
        assertEquals(-10, s.getInt("4g_rsrq"));
        assertEquals(12, s.getInt("4g_rssnr"));
        // rssnr 12 is expected under both 4g_rssnr and 4g_snr.
        assertEquals(12, s.getInt("4g_snr"));
        assertEquals(101, s.getInt("4g_enb"));
        assertEquals(7, s.getInt("4g_celid"));
        assertEquals(6300, s.getInt("4g_band"));
        assertEquals("-95 -10 12 101 7", s.getInt("rsrp") + " " + s.getInt("rsrq") + " " + s.getInt("snr")
            + " " + s.getInt("enb_id") + " " + s.getInt("cell_id"));
        assertEquals("-88 -11 20", s.getInt("sim2_rsrp") + " " + s.getInt("sim2_rsrq") + " " + s.getInt("sim2_snr"));
        // The NR cell fills both the sim2_ and or_ keys with the same values, and, as a second
        // reading, no 5g_ key.
        assertEquals("-88 -11 20", s.getInt("or_rsrp") + " " + s.getInt("or_rsrq") + " " + s.getInt("or_snr"));
        assertFalse(s.has("5g_rsrp"));
        assertEquals("android_bridge", s.getString("_source"));
        assertTrue(s.getLong("_ts") > 0);
    }

    @Test
    public void liveSignalSendsAFirstNrCellAs5g() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setCells(nr(-88, -11, 20));

        JSONObject s = signalSent();

        assertEquals("-88 -11 20", s.getInt("5g_rsrp") + " " + s.getInt("5g_rsrq") + " " + s.getInt("5g_snr"));
        // When an NR cell comes first it is reported under 5g_ keys, and with no other cell there
        // are no 4g_ or sim2_ keys.
        assertFalse(s.has("4g_rsrp") || s.has("sim2_rsrp"));
    }

    @Test
    public void liveSignalErrors() throws Exception {
        setCells(lte(true, 257, 6300, -95, -10, 12));
        // Without READ_PHONE_STATE the reply is permission_denied even though a cell is available.
        assertEquals("permission_denied", signalSent().getString("error"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setCells();
        // Cleared so awaitPage cannot return the earlier permission_denied reply.
        evaluated.clear();
        assertEquals("no_cells", signalSent().getString("error"));
    }

    // ---- startScan / stopScan ----

    @Test
    public void scanSendsTheSignalEverySecondUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setCells(lte(true, 257, 6300, -95, -10, 12));

        bridge.startScan();
        // The second startScan must not start a second loop: at one reading per second, 2.5 s
        // gives about 3 readings with one loop and about 5 to 6 with two, hence the 2 to 4 bounds.
        bridge.startScan();
        long sent = signalsSentWithin(2500);
        assertTrue("one scan loop sends about 3 readings in 2.5 s, it sent " + sent, sent >= 2 && sent <= 4);
        assertEquals(-95, awaitPage("_signalDispatch(").getInt("rsrp"));

        bridge.stopScan();
        // The 300 ms wait lets a reading already under way arrive; after that the total must stay
        // the same for 1.5 s more.
        long atStop = signalsSentWithin(300);
        assertEquals("a scan went on after stopScan", atStop, signalsSentWithin(1500));
    }

    // ---- getAppVersion ----

    @Test
    public void appVersionComesFromTheInstalledApp() throws Exception {
        // Version name 1.0, code 1 and the package name are expected from the running app's
        // package info.
        JSONObject v = new JSONObject(bridge.getAppVersion());
        assertEquals("1.0", v.getString("version_name"));
        assertEquals(1, v.getInt("version_code"));
        assertEquals("fr.zallenex.gestplan", v.getString("package"));
    }

    // ---- installApk ----

    private static final byte[] APK = new byte[120_000];

    /**
     * Port 0 has the system pick a free port, which is read back to build the base URL; only
     * /app.apk is served, so other paths get the server's error reply.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length is the full 120000 bytes, so the downloaded count and the file
            // size can be checked against APK.length.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private File updateFile() {
        // The path where installApk is expected to store the download, inside the cache's updates
        // folder.
        return new File(new File(app.getCacheDir(), "updates"), "GestRapport-update.apk");
    }

    /** The phone's part: what the device's parser would read from the archive and from the installed app. */
    private void signArchive(String packageName, String archiveSignature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[] { new Signature(archiveSignature) };
        // Registered under the update file's path, so when the downloaded file is parsed it
        // reports this package name and signature.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(updateFile().getAbsolutePath(), archive);
        // The installed app's signature is set to the same value the matching case gives the
        // archive, so an archive is accepted only if both its package name and its signature
        // match.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] { new Signature("0a0b0c") };
    }

    @Test
    public void installApkDownloadsChecksAndOpensTheInstaller() throws Exception {
        signArchive("fr.zallenex.gestplan", "0a0b0c");

        bridge.installApk(serve() + "/app.apk");

        // Progress is expected in order: start at 0 %, downloading above 0, then downloading at
        // 100 % with every byte counted, then ready and installing.
        assertEquals(0, awaitPage("\"state\":\"start\"").getInt("pct"));
        assertTrue(awaitPage("\"state\":\"downloading\"").getInt("pct") > 0);
        assertEquals(APK.length, awaitPage("\"state\":\"downloading\",\"pct\":100").getLong("downloaded"));
        awaitPage("\"state\":\"ready\"");
        awaitPage("\"state\":\"installing\"");
        assertEquals(APK.length, updateFile().length());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives a content URI from the app's file provider for the updates path,
        // not a file path.
        assertEquals("content://fr.zallenex.gestplan.fileprovider/updates/GestRapport-update.apk",
            installer.getData().toString());
    }

    @Test
    public void installApkRefusesForeignArchivesAndFailedDownloads() throws Exception {
        String url = serve();
        // One archive has another package name and one has the right package name but another
        // signature; both must be refused, with the same error text.
        for (String[] archive : new String[][] { { "com.example.other", "0a0b0c" }, { "fr.zallenex.gestplan", "0d0e0f" } }) {
            signArchive(archive[0], archive[1]);
            evaluated.clear();
            bridge.installApk(url + "/app.apk");
            assertEquals("Paquet de mise \u00e0 jour non reconnu", awaitPage("\"state\":\"error\"").getString("error"));
            // A refused download must not be left in the cache.
            assertFalse(updateFile().exists());
        }
        evaluated.clear();
        // The server has no /missing.apk context, so the download fails and an error state is
        // expected.
        bridge.installApk(url + "/missing.apk");
        awaitPage("\"state\":\"error\"");
        // Drains every activity start recorded during the test, so an installer opened by any
        // earlier case would also fail it.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    // ---- sendSms ----

    /** The phone's part: an SMS service, which Robolectric's device lacks. */
    private void smsService() {
        // Registers a stub under the isms binder name; the preferred subscription is 1 and IMS
        // sending is off.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
            @Override public int getPreferredSmsSubscription() { return 1; }
            @Override public boolean isImsSmsSupportedForSubscriber(int subId) { return false; }
        });
    }

    @Test
    public void sendSmsSendsTheDividedTextToTheTrimmedNumber() throws Exception {
        smsService();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // 17 characters × 12 = 204, more than one 160-character message, so the text is expected
        // in two parts that join back to it unchanged.
        String text = "Rapport GestPlan ".repeat(12);

        bridge.sendSms(" 0612345678 ", text);

        assertTrue(awaitPage("_smsResult(").getBoolean("ok"));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The spaces passed around the number are expected to be trimmed before sending.
        assertEquals("0612345678", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        assertEquals(text, String.join("", sent.getParts()));
    }

    @Test
    public void sendSmsErrors() throws Exception {
        smsService();
        bridge.sendSms("0612345678", "x");
        // Without SEND_SMS the reply is permission_denied.
        assertEquals("permission_denied", awaitPage("_smsResult(").getString("error"));

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Cleared so the permission_denied reply cannot match the second wait.
        evaluated.clear();
        // Once trimmed, 12345 is expected to be rejected as numero_invalide.
        bridge.sendSms(" 12345 ", "x");
        assertEquals("numero_invalide", awaitPage("_smsResult(").getString("error"));
    }
}
