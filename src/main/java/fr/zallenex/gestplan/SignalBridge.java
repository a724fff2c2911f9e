/*
 * Gives the page's JavaScript native calls: reading the serving cell's LTE or NR signal once or
 * every second, reporting the app version, downloading and installing an update APK, and sending
 * SMS. Most calls answer by posting a script to the WebView that invokes a page callback
 * (window._signalDispatch, window._apkUpdateProgress or window._smsResult). Each script first
 * tests that the callback exists, so a page without it ignores the result. readSignal builds the
 * JSON for both signal paths, startScan and stopScan share the scanning flag and scanThread, and
 * installApk passes the file through matchesInstalledPackage before handing it to the system
 * installer.
 */
package fr.zallenex.gestplan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Bridge natif Android &rarr; JavaScript.
 * <p>
 * Expos&eacute; au contexte WebView sous <code>window.AndroidBridge</code> pour que
 * les pages HTML puissent lire les mesures r&eacute;seau depuis l&rsquo;API
 * Android {@link TelephonyManager}, envoyer des SMS et mettre &agrave; jour l&rsquo;application.
 *
 * <h3>Flux</h3>
 * <ol>
 *   <li>JS appelle <code>AndroidBridge.getLiveSignal()</code></li>
 *   <li>Java lit <code>TelephonyManager.getAllCellInfo()</code></li>
 *   <li>Le r&eacute;sultat JSON (champs <code>rsrp</code>, <code>rsrq</code>,
 *       <code>sim2_rsrp</code>, <code>4g_rsrp</code>, <code>5g_rsrp</code>,
 *       <code>snr</code>&hellip;) est transmis &agrave;
 *       <code>window._signalDispatch</code></li>
 * </ol>
 *
 * <p>Permission requise : <code>READ_PHONE_STATE</code> (runtime sur API 23+).
 * L&rsquo;API <code>getAllCellInfo()</code> necessite aussi <code>ACCESS_FINE_LOCATION</code>.
 *
 * Enregistrement cote WebView (dans {@link fr.zallenex.gestplan.MainActivity#onCreate}) :
 * <pre>
 * webView.addJavascriptInterface(new SignalBridge(this, webView), "AndroidBridge");
 * </pre>
 */
public class SignalBridge {

    /**
     * Used for permission checks, the package manager, the telephony service, the cache directory
     * and starting the installer; webView is only used to post scripts back to the page.
     */
    private final Context context;
    private final WebView webView;

    public SignalBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    // ------------------------------------------------------------------ //
    //  Methode JS exposee (appelee depuis JavaScript)                     //
    // ------------------------------------------------------------------ //

    @JavascriptInterface
    public void getLiveSignal() {
        // Nothing is returned to the caller; the result comes back through the page callback.
        // Missing permission or telephony come back as an error field in a normal dispatch, and
        // only thrown exceptions reach the catch branch.
        try {
            // The JSON text is placed directly into the call as a JavaScript object literal,
            // because JSON output is valid JavaScript syntax.
            final String js = readSignal().toString();
            webView.post(() -> webView.evaluateJavascript(
                "if(window._signalDispatch) window._signalDispatch(" + js + ");",
                null
            ));
        } catch (Exception e) {
            // Single quotes are escaped so the message can sit inside the single-quoted JavaScript
            // string.
            webView.post(() -> webView.evaluateJavascript(
                "if(window._signalDispatch) window._signalDispatch({error:'" +
                e.getMessage().replace("'", "\\'") + "'});",
                null
            ));
        }
    }

    /** Boucle de scan : appelee depuis JS via AndroidBridge.startScan() */
    private boolean scanning = false;
    private Thread scanThread = null;

    @JavascriptInterface
    public void startScan() {
        // A second startScan while a scan is running returns at once, so only one loop thread
        // exists at a time.
        if (scanning) return;
        scanning = true;
        scanThread = new Thread(() -> {
            // Each pass reads and posts, then sleeps 1 s; a failed read posts an error and waits 2
            // s before retrying, so one failure does not end the scan.
            while (scanning) {
                try {
                    final String js = readSignal().toString();
                    webView.post(() -> webView.evaluateJavascript(
                        "if(window._signalDispatch) window._signalDispatch(" + js + ");",
                        null
                    ));
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt from stopScan during the sleep ends the loop at once.
                    break;
                } catch (Exception e) {
                    // signaler l'erreur au JS puis continuer
                    final String err = String.valueOf(e.getMessage()).replace("'", "\\'");
                    webView.post(() -> webView.evaluateJavascript(
                        "if(window._signalDispatch) window._signalDispatch({error:'" + err + "'});",
                        null
                    ));
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { break; }
                }
            }
        });
        scanThread.start();
    }

    @JavascriptInterface
    public void stopScan() {
        // Clearing the flag ends the loop at its next check, and the interrupt wakes a sleeping
        // thread so the stop takes effect without waiting out the pause.
        scanning = false;
        if (scanThread != null) { scanThread.interrupt(); scanThread = null; }
    }

    // ------------------------------------------------------------------ //
    //  MAJ automatique de l'application                                  //
    // ------------------------------------------------------------------ //

    @JavascriptInterface
    public String getAppVersion() {
        // Unlike the other calls, this one returns its JSON string directly to the caller.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            JSONObject o = new JSONObject();
            o.put("version_name", pi.versionName);
            // On API 28 and later the long version code is used; older versions read the int
            // versionCode field.
            o.put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode);
            o.put("package", context.getPackageName());
            return o.toString();
        } catch (Exception e) {
            // Double quotes become single quotes so the message does not end the JSON string
            // early.
            return "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
    }

    @JavascriptInterface
    public void installApk(final String url) {
        // The download and install run on their own "apk-update" thread, so the JavaScript call
        // returns immediately and progress arrives through callbacks.
        new Thread(new Runnable() {
            @Override public void run() {
                // Progression transmise au JS via window._apkUpdateProgress
                dispatchProgress("start", 0, 0, 0, null);
                try {
                    // The file must live under a path that the FileProvider used below can serve.
                    File dir = new File(context.getCacheDir(), "updates");
                    if (!dir.exists()) dir.mkdirs();
                    File apk = new File(dir, "GestRapport-update.apk");
                    // Any leftover file is removed, so the download always writes into a fresh
                    // file.
                    if (apk.exists()) apk.delete();

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(120000);
                    conn.setInstanceFollowRedirects(true);
                    conn.connect();
                    // getContentLength gives -1 when the size is unknown; pct then stays 0, and
                    // the end-of-download tick never matches.
                    long total = conn.getContentLength();
                    long downloaded = 0;
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[8192];
                        long lastTick = 0;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            downloaded += n;
                            // tick every ~50kb pour éviter le spam, et à la fin du téléchargement
                            if (downloaded - lastTick > 50000 || (total > 0 && downloaded == total)) {
                                // The long multiplication is done before the division; dividing
                                // first would truncate every partial value to 0.
                                int pct = total > 0 ? (int)(downloaded * 100 / total) : 0;
                                dispatchProgress("downloading", pct, downloaded, total, null);
                                lastTick = downloaded;
                            }
                        }
                        out.flush();
                    } finally {
                        conn.disconnect();
                    }

                    // The check runs before the installer sees the file; a mismatch deletes the
                    // file and throws into the catch, which reports an error state and shows a
                    // toast.
                    if (!matchesInstalledPackage(apk)) {
                        apk.delete();
                        throw new SecurityException("Paquet de mise \u00e0 jour non reconnu");
                    }

                    dispatchProgress("ready", 100, downloaded, total, null);

                    // A content URI with a read grant is passed, because the installer runs in
                    // another app and plain file URIs cannot be shared across apps from API 24 on.
                    Uri fileUri = FileProvider.getUriForFile(
                        context, context.getPackageName() + ".fileprovider", apk);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                    // Sent once the installer screen is launched; the install itself happens in
                    // system UI, and no completion is reported.
                    dispatchProgress("installing", 100, downloaded, total, null);
                } catch (final Exception e) {
                    dispatchProgress("error", 0, 0, 0, e.getMessage());
                    webView.post(new Runnable() {
                        @Override public void run() {
                            try {
                                // A toast has to be shown from the UI thread, so it is posted
                                // through the WebView.
                                android.widget.Toast.makeText(context,
                                    "Mise \u00e0 jour \u00e9chou\u00e9e : " + e.getMessage(),
                                    android.widget.Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {}
                        }
                    });
                }
            }
        }, "apk-update").start();
    }

    @JavascriptInterface
    public void sendSms(final String to, final String message) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The permission is checked at send time, since the startup request may have
                    // been refused.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                            != PackageManager.PERMISSION_GRANTED) {
                        dispatchSmsResult(false, to, "permission_denied");
                        return;
                    }
                    // The only number check is at least 6 characters after trimming; the trimmed
                    // number is passed to SmsManager as is.
                    if (to == null || to.trim().length() < 6) {
                        dispatchSmsResult(false, to, "numero_invalide");
                        return;
                    }
                    android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
                    // divideMessage splits text that is too long for one SMS. With null sent and
                    // delivery intents, ok:true only means SmsManager accepted the hand-off, not
                    // that the message arrived.
                    java.util.ArrayList<String> parts = sms.divideMessage(message);
                    sms.sendMultipartTextMessage(to.trim(), null, parts, null, null);
                    dispatchSmsResult(true, to, null);
                } catch (final Exception e) {
                    dispatchSmsResult(false, to, e.getMessage());
                }
            }
        }, "sms-send").start();
    }

    /**
     * Verifie que l'APK telecharge porte le meme nom de paquet et les memes
     * certificats de signature que l'application installee.
     */
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledPackage(File apk) throws Exception {
        // Returns true only when the package names match and both sides have non-empty signature
        // arrays whose sets are equal; comparing sets ignores order and merges duplicates.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
        PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive.signatures == null || archive.signatures.length == 0
                || self.signatures == null || self.signatures.length == 0) return false;
        return new java.util.HashSet<>(java.util.Arrays.asList(archive.signatures))
            .equals(new java.util.HashSet<>(java.util.Arrays.asList(self.signatures)));
    }

    private void dispatchSmsResult(boolean ok, String to, String err) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            // A null recipient is reported as an empty string.
            o.put("to", to != null ? to : "");
            if (err != null) o.put("error", err);
            // JSONObject escapes the values, so the result can be embedded as a JavaScript
            // literal.
            final String js = "if(window._smsResult) window._smsResult(" + o.toString() + ");";
            webView.post(new Runnable() {
                @Override public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        } catch (Exception e) {
            // A JSON failure is only logged, and the page receives no callback.
            android.util.Log.w("SignalBridge", "dispatchSmsResult: " + e.getMessage());
        }
    }

    /**
     * Called from the download thread; the script is posted so evaluateJavascript runs on the UI
     * thread.
     */
    private void dispatchProgress(final String state, final int pct, final long dl, final long total, final String err) {
        // Envoie vers JS une callback window._apkUpdateProgress({state,pct,downloaded,total,error})
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("pct", pct);
            o.put("downloaded", dl);
            o.put("total", total);
            if (err != null) o.put("error", err);
            final String js = "if(window._apkUpdateProgress) window._apkUpdateProgress(" + o.toString() + ");";
            webView.post(new Runnable() {
                @Override public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        } catch (Exception e) {
            android.util.Log.w("SignalBridge", "dispatchProgress: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ //
    //  Lecture du signal                                                    //
    // ------------------------------------------------------------------ //

    private JSONObject readSignal() throws Exception {
        JSONObject out = new JSONObject();

        // Verifie la permission
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // The early returns carry only an error key; _source and _ts are added only on the
            // full path.
            out.put("error", "permission_denied");
            return out;
        }

        TelephonyManager tm = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            out.put("error", "no_telephony");
            return out;
        }

        // Any exception thrown here goes up to getLiveSignal or the scan loop, which report it as
        // an error dispatch.
        List<CellInfo> cells = tm.getAllCellInfo();
        if (cells == null || cells.isEmpty()) {
            out.put("error", "no_cells");
            return out;
        }

        // slotIdx counts only the registered LTE and NR cells. The first one gets the 4g_ or 5g_
        // prefix plus the generic keys, and every later one writes sim2_, so a third cell
        // overwrites the second's values.
        int slotIdx = 0;
        for (CellInfo cell : cells) {
            // Cells that are not registered, such as neighbour cells, add no keys.
            if (!cell.isRegistered()) continue;

            String prefix = (slotIdx == 0) ? "4g_" : "sim2_";

            if (cell instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) cell;
                CellSignalStrengthLte sig = lte.getCellSignalStrength();
                out.put(prefix + "rsrp",  sig.getRsrp());
                out.put(prefix + "rsrq",  sig.getRsrq());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    out.put(prefix + "rssnr", sig.getRssnr());
                }
                out.put(prefix + "snr",    sig.getRssnr());
                // eNodeB / cell id si accessible
                if (lte.getCellIdentity() != null) {
                    // The LTE cell identity is split into its eNB and local-cell parts, for
                    // example ci 25601539 gives enb 100006 and celid 3.
                    out.put(prefix + "enb",   lte.getCellIdentity().getCi() / 256);
                    out.put(prefix + "celid", lte.getCellIdentity().getCi() % 256);
                    // The band key holds the EARFCN channel number.
                    out.put(prefix + "band",  lte.getCellIdentity().getEarfcn());
                }
                // Si c'est la source primaire, on poste un champ "rsrp" generique aussi
                if (slotIdx == 0) {
                    out.put("rsrp",  sig.getRsrp());
                    out.put("rsrq",  sig.getRsrq());
                    out.put("snr",   sig.getRssnr());
                    out.put("enb_id", lte.getCellIdentity().getCi() / 256);
                    out.put("cell_id", lte.getCellIdentity().getCi() % 256);
                }
                slotIdx++;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
                CellInfoNr nr = (CellInfoNr) cell;
                CellSignalStrengthNr sig = (CellSignalStrengthNr) nr.getCellSignalStrength();
                String nrPrefix = (slotIdx == 0) ? "5g_" : "sim2_";
                out.put(nrPrefix + "rsrp", sig.getSsRsrp());
                out.put(nrPrefix + "rsrq", sig.getSsRsrq());
                out.put(nrPrefix + "snr",  sig.getSsSinr());
                // For a first NR cell no generic rsrp, rsrq or snr keys are set; these lines write
                // the same 5g_ keys already written above.
                if (slotIdx == 0) {
                    out.put("5g_rsrp", sig.getSsRsrp());
                    out.put("5g_rsrq", sig.getSsRsrq());
                    out.put("5g_snr",  sig.getSsSinr());
                }
                slotIdx++;
            }
        }

        // Recopie vers les cles "or_" si on a un deuxieme resultat
        if (out.has("sim2_rsrp")) {
            out.put("or_rsrp", out.get("sim2_rsrp"));
            out.put("or_rsrq", out.get("sim2_rsrq"));
            out.put("or_snr",  out.get("sim2_snr"));
        }

        out.put("_source", "android_bridge");
        out.put("_ts", System.currentTimeMillis());
        return out;
    }
}
