/*
 * Robolectric tests that walk the app from the splash screen into the main screen. With
 * permissions granted, the splash hands over to MainActivity and finishes. With fine location
 * denied, it opens this app's settings page and finishes. The main screen copies the device id and
 * phone number into MyApplication's static fields, registers one location listener and shows one
 * tab at a time. waitFor comes from AppTestBase and is used wherever the result appears only after
 * asynchronous work.
 */
package com.tellarix.qbxs;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.tellarix.qbxs.ui.activity.MainActivity;
import com.tellarix.qbxs.ui.activity.SplashActivity;
import com.tellarix.qbxs.ui.fragment.TopFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashWithPermissionsGrantedOpensMainScreenAfterNoAd() throws Exception {
        // setup() runs create, start and resume. The splash starts MainActivity only later, so the
        // test polls peekNextStartedActivity, which leaves the intent queued for the
        // getNextStartedActivity call below.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(splash);
        waitFor("main screen", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenFillsTheDeviceAndNumberAndAsksForTheAddressThatReportsCarry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both values are planted before the activity is built, so the ones it copies into
        // MyApplication during setup are known.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("device-7", MyApplication.deviceId);
        assertEquals("13800000000", MyApplication.mobile);
        // The address comes from location updates, asked for here.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The assertion needs exactly one listener, so a duplicate registration fails it too.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void aRecreatedMainScreenShowsOnlyTheTappedTabOfItsFour() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // These taps make the activity add their fragments, which the fragment manager restores
        // after recreate. With rb_top tapped again, four fragments are expected and only the
        // TopFragment is visible.
        for (int tab : new int[]{R.id.rb_store, R.id.rb_top, R.id.rb_sort}) {
            ((RadioButton) controller.get().findViewById(tab)).performClick();
        }
        controller.recreate();
        final MainActivity main = controller.get();
        ((RadioButton) main.findViewById(R.id.rb_top)).performClick();
        // Fragment transactions commit asynchronously, so the test waits until some fragment is
        // visible before it counts them.
        waitFor("the tab", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(Fragment::isVisible));
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            assertEquals(fragment instanceof TopFragment, fragment.isVisible());
        }
        final AdapterView<?> ranking = main.findViewById(R.id.gridView1);
        // The grid is filled later, so the test waits for an adapter that holds three items.
        waitFor("the ranking's books", () -> ranking.getAdapter() != null && ranking.getAdapter().getCount() == 3);
    }

    @Test
    public void splashWithPermissionDeniedOpensAppSettingsAndFinishes() {
        // Only fine location is denied, so the splash's permission request cannot be granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Robolectric records the request but never answers it, so the test checks the request
        // code and then feeds the denial back by hand.
        assertEquals(1024, request.requestCode);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent must carry this app's own package URI.
        assertEquals("package:com.tellarix.qbxs", settings.getDataString());
        assertTrue(splash.isFinishing());
    }
}
