/*
 * Hosts the Capacitor web app edge to edge. At startup it asks for the phone-state, location,
 * camera and SMS permissions if any of them is missing. It also attaches a SignalBridge to the
 * Capacitor WebView under the name AndroidBridge. onCreate drives every step: it turns off
 * system-window fitting before the superclass sets up the bridge, asks for permissions, and hands
 * the WebView to registerBridgeAsync. registerBridgeAsync adds the interface, reloads the page so
 * scripts can see it, and later installs an insets listener that writes the system-bar margins
 * into the --safe-* CSS variables.
 */
package fr.zallenex.gestplan;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Affichage bord à bord : le contenu passe sous les barres système,
        // les marges sont transmises au CSS via les variables --safe-*.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Window fitting is turned off before super.onCreate, so the edge-to-edge setting is
        // already in place when the bridge sets up its view.
        super.onCreate(savedInstanceState);

        // Icônes claires sur les barres de statut et de navigation.
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(
            getWindow(), getWindow().getDecorView()
        );
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        // Demande les permissions dangereuses nécessaires dès le
        // premier lancement si l'une d'elles manque.
        // Permission SEND_SMS : SignalBridge.sendSms() l'exige.
        String[] perms = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.SEND_SMS
        };
        // One missing permission is enough to request the whole array; the system does not prompt
        // again for the entries that are already granted.
        boolean anyMissing = false;
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                anyMissing = true; break;
            }
        }
        if (anyMissing) {
            // The request is asynchronous and onCreate does not wait for it, so SignalBridge
            // checks READ_PHONE_STATE and SEND_SMS again on each call.
            ActivityCompat.requestPermissions(this, perms, 1001);
        }

        // Récupère la WebView Capacitor et y enregistre le bridge
        // natif Android. En cas d'erreur, on réessaie plus tard via un
        // post sur la WebView de Capacitor.
        try {
            // A null WebView skips registration without any retry; only a thrown exception leads
            // to the delayed fallback below.
            WebView w = getBridge().getWebView();
            if (w != null) {
                registerBridgeAsync(w);
            }
        } catch (Exception e) {
            // Fallback différé : enregistre le bridge et recharge la page.
            getBridge().getWebView().postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        WebView w = getBridge().getWebView();
                        // This route attaches the bridge and reloads, but unlike
                        // registerBridgeAsync it installs no insets listener.
                        w.addJavascriptInterface(new SignalBridge(MainActivity.this, w), "AndroidBridge");
                        w.reload();
                    } catch (Exception ignored) {}
                }
            }, 500);
        }
    }

    /**
     * Enregistre le SignalBridge dans la WebView et :
     * 1. Recharge la page pour que le nouvel objet soit disponible
     * 2. Injecte les safe-areas Android (insets, paddings CSS)
     */
    private void registerBridgeAsync(final WebView w) {
        SignalBridge bridge = new SignalBridge(this, w);
        w.addJavascriptInterface(bridge, "AndroidBridge");
        // Recharge la page pour exposer AndroidBridge au JavaScript
        w.post(() -> {
            // The reload is queued on the WebView's thread, because an added interface only
            // becomes visible to scripts after the next page load; a failure is swallowed so
            // startup goes on.
            try { w.reload(); } catch (Exception ignored) {}
        });
        // Transmet au CSS les marges des barres système (status bar, nav bar,
        // cutout) dès que les insets sont connus.
        w.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // The listener is set 1200 ms later, after the reload was queued, and then
                    // runs again on every later insets change, such as a rotation.
                    ViewCompat.setOnApplyWindowInsetsListener(w, (v, insets) -> {
                        Insets sb = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        Insets nb = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                        Insets di = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                        float d = getResources().getDisplayMetrics().density;
                        // Pixels become CSS px by dividing by the density, for example a 66 px
                        // status bar at density 2.75 gives round(24.0) = 24, so --safe-top is
                        // 24px.
                        int top    = Math.round(sb.top / d);
                        int bottom = Math.round(nb.bottom / d);
                        // Each side takes the larger of the cutout and the navigation bar, for
                        // example in landscape a 132 px side bar at density 2.75 gives 48 against
                        // a cutout of 0, so the side is 48px.
                        int left   = Math.max(Math.round(di.left / d), Math.round(nb.left / d));
                        int right  = Math.max(Math.round(di.right / d), Math.round(nb.right / d));
                        final String js = "document.documentElement.style.setProperty('--safe-top','"+top+"px');"
                            + "document.documentElement.style.setProperty('--safe-bottom','"+bottom+"px');"
                            + "document.documentElement.style.setProperty('--safe-left','"+left+"px');"
                            + "document.documentElement.style.setProperty('--safe-right','"+right+"px');";
                        // evaluateJavascript must run on the UI thread, so the script is posted
                        // instead of called from inside the listener.
                        w.post(() -> w.evaluateJavascript(js, null));
                        // The insets are returned unconsumed, so the WebView's own handling still
                        // receives them.
                        return insets;
                    });
                    // Forces an immediate insets dispatch, so the variables are set without
                    // waiting for a layout change.
                    ViewCompat.requestApplyInsets(w);
                } catch (Exception ignored) {}
            }
        }, 1200);
    }
}
