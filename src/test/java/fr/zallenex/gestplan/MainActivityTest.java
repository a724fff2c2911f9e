package fr.zallenex.gestplan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept in the order the activity is expected to request them, because assertArrayEquals also
     * compares order.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.SEND_SMS
    };

    @Test
    public void startsTheWebAppWithAndroidBridgeAndAsksForTheMissingPermissions() {
        MainActivity activity = PhoneStart.startApp();

        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("AndroidBridge") instanceof SignalBridge);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        // With no permission granted beforehand, all four are missing, so all four are expected in
        // one request.
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
    }

    @Test
    public void asksNothingWhenEveryPermissionIsGranted() {
        // Granting all four before start leaves nothing missing, so no request at all is expected.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        MainActivity activity = PhoneStart.startApp();

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
