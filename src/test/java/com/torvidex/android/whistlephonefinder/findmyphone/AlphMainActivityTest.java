/*
 * Drives AlphMainActivity under Robolectric and checks what a user sees and what it starts: the
 * permission request, toast and banner at launch, the settings button gated on both permissions,
 * the intents of the rate and share buttons, and the exit dialog on back. Each test builds a fresh
 * activity through launch(). The shadow application and package manager hold the granted
 * permissions and resolvable activities that the activity consults. Started activities wait in a
 * queue, so each getNextStartedActivity call takes one off it and the next call sees the one
 * after.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AlphMainActivityTest {
    /**
     * The order must match the array the activity requests at launch, since assertArrayEquals
     * compares position by position; index 1, the camera, is the permission the settings test
     * withholds.
     */
    private static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
    private static final String PACKAGE = "com.torvidex.android.whistlephonefinder.findmyphone";
    private final Application app = RuntimeEnvironment.getApplication();

    private AlphMainActivity launch() {
        // setup() takes the activity through create, start and resume, so the permission request
        // and banner load from onCreate have already happened when it returns.
        return Robolectric.buildActivity(AlphMainActivity.class).setup().get();
    }

    @Test
    public void launchShowsTheScreenAsksForPermissionsAndLoadsTheBanner() {
        // With a rationale reported for the camera and nothing granted, the launch is expected to
        // show the permissions toast checked below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        AlphMainActivity activity = launch();
        // Nothing is granted here, so both permissions are requested together, in the order of
        // PERMISSIONS.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("This application needs your permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
    }

    @Test
    public void launchWithPermissionsAndAdsOffAsksNothingAndLoadsNoBanner() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Writing false under "value" in the "OkeShayO" preferences is the condition this test
        // pairs with no banner request; commit writes it before launch, so onCreate sees it.
        app.getSharedPreferences("OkeShayO", 0).edit().putBoolean("value", false).commit();
        AlphMainActivity activity = launch();
        // With both permissions already granted, no request is recorded at all, so the last one is
        // null.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(((AdView) activity.findViewById(R.id.adView)).isLoading());
    }

    @Test
    public void settingsOpensWithBothPermissionsElseAsksAgain() {
        shadowOf(app).grantPermissions(PERMISSIONS[0]);
        AlphMainActivity activity = launch();
        // The user denies the camera when asked at launch.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Taking the launch request off the queue above is what makes the next started activity
        // the one this click causes; answering it with no data leaves the camera denied.
        activity.findViewById(R.id.setting).performClick();
        // Without the camera permission, it is asked for again and settings stays closed.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // Only the missing camera permission is asked for, not the microphone permission already
        // held.
        assertArrayEquals(new String[]{PERMISSIONS[1]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Null shows the click started nothing besides the permission request, so settings did not
        // open.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the camera is granted as well, the same click opens the settings screen instead of
        // asking.
        shadowOf(app).grantPermissions(PERMISSIONS[1]);
        activity.findViewById(R.id.setting).performClick();
        assertEquals(AlphSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStoreElseItsWebPage() {
        AlphMainActivity activity = launch();
        // The button with id shareapp is the one that opens the store; its first choice is a
        // market: link.
        activity.findViewById(R.id.shareapp).performClick();
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());

        // Without a store app the market: link resolves to nothing, and the web page opens.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws, so only this
        // web intent is given a resolver and the activity is expected to fall back to it.
        Intent web = new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE));
        // A ResolveInfo with just a package and class name is enough for the package manager to
        // treat the web intent as resolvable.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.shareapp).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheNameAndStoreLinkThroughAChooser() {
        AlphMainActivity activity = launch();
        // The button with id rateit sends the share, wrapped in a chooser whose EXTRA_INTENT holds
        // the ACTION_SEND intent.
        activity.findViewById(R.id.rateit).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Whistle Phone Finder", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Unlike the http fallback of the rate button, the shared link uses https.
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backAsksToExitNoStaysYesEndsTheApp() {
        AlphMainActivity activity = launch();
        // Back is expected to show a dialog rather than finish, and the latest-dialog shadow finds
        // it.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted, so the dialog is closed by the
        // time it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        SecurityManager system = System.getSecurityManager();
        // Yes is expected to call System.exit(0), which would end the test JVM; this manager turns
        // that call into a SecurityException carrying the status, while its empty checkPermission
        // allows everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reaching this line means no exit was attempted; an AssertionError is not a
            // SecurityException, so the catch lets it fail the test.
            throw new AssertionError("Yes did not end the process");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The old manager is put back even when the test fails, so later tests run without the
            // exit trap.
            System.setSecurityManager(system);
        }
        // The Yes click also marked the activity finishing before the intercepted exit.
        assertTrue(activity.isFinishing());
    }
}
