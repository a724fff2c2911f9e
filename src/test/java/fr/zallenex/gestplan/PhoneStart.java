/*
 * Runs MainActivity on Robolectric's simulated phone outside the test command and prints what the
 * start produced: the loaded URL, the AndroidBridge class, the permission request and the last
 * evaluated script. main hands this class to JUnitCore so the Robolectric runner can build the
 * device. startApp is shared with the two test classes, so every run starts the activity the same
 * way.
 */
package fr.zallenex.gestplan;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (mvn test-compile exec:exec): Robolectric is the phone here. It starts MainActivity as the
 * launcher would, on a device with a WebView package installed, and prints what came of it.
 * Not a test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    public static void main(String[] args) {
        // JUnitCore runs the @Test method through RobolectricTestRunner, so the simulated Android
        // environment exists while start executes.
        Result result = JUnitCore.runClasses(PhoneStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit status follows the run's result (0 on success, 1 on failure), so the exec goal
        // fails when start throws.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone's part: a WebView package installed, then the activity through its lifecycle. */
    static MainActivity startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // The WebView package is registered before the activity is built, so it is already in
        // place when setup creates the activity's WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, as a launcher would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void start() {
        MainActivity activity = startApp();
        // Advances the main looper 1.3 s so that tasks the activity posted with a delay have run
        // before anything is read.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        System.out.println("loaded: " + webView.getLastLoadedUrl());
        Object bridge = webView.getJavascriptInterface("AndroidBridge");
        System.out.println("AndroidBridge: " + (bridge == null ? "not registered" : bridge.getClass().getName()));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permissions asked: " + (asked == null ? "none"
            : Arrays.toString(asked.requestedPermissions) + " with request code " + asked.requestCode));
        // The last evaluated script is printed as the safe areas, on the expectation that the
        // insets script is the latest one after the 1.3 s wait.
        System.out.println("safe areas: " + webView.getLastEvaluatedJavascript());
    }
}
