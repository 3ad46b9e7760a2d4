/*
 * Runs the home screen. On creation it asks for the microphone and camera permissions, starts an
 * AppTracker session and caches a module, and loads a banner and an interstitial when the shared
 * ad flag allows. The settings button opens the settings screen only once both permissions are
 * granted, and otherwise asks again; the other two buttons open the store listing and a share
 * chooser. Interstitials are shown after navigation and after declining to exit, falling back to
 * the cached AppTracker module when none is loaded, and each close or failure starts a fresh load.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class AlphMainActivity extends Activity{
    /**
     * The settings button checks exactly these two permissions before it opens the settings
     * screen.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.RECORD_AUDIO",
                    "android.permission.CAMERA"
    };
    private ImageView rateBtn;
    InterstitialAd mInterAds;
    private ImageView settingBtn;
    private ImageView shareBtn;
    private static final String APP_API_KEY = "YOUR_APPTRACKER_API_KEY";
    /**
     * Names the AppTracker placement used both for caching and for showing the module.
     */
    private static final String LOCATION_CODE = "inapp";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_main);
        // Runs on every creation so the prompt appears on first launch; only permissions not yet
        // granted are asked for.
        requestPermissions();
        // The listener is registered before the session starts and the first module is cached, so
        // the close callback is in place for the first module shown.
        AppTracker.setModuleListener(leadboltListener);
        AppTracker.startSession(getApplicationContext(), APP_API_KEY);
        RequestLeadBolt();

        // Ads are on unless the private preference file OkeShayO holds false under key value; a
        // missing key counts as true, and displayInterstitial repeats the same test.
        Boolean showAds = getApplication()
                .getSharedPreferences("OkeShayO", Context.MODE_PRIVATE)
                .getBoolean("value", true);
        if (showAds) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLoaded() {

                }
            });

            mAdView.loadAd(adRequest);
        }

        // Instantiate an InterstitialAd object.
        mInterAds = new InterstitialAd(this);

        // The ad unit id has to be set before the first loadAd call in requestNewInterstitial.
        mInterAds.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        requestNewInterstitial();
        // Reloading on both close and failure keeps a new ad pending, since a shown interstitial
        // is not shown again.
        mInterAds.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                requestNewInterstitial();
                super.onAdFailedToLoad(errorCode);
            }


        });

        settingBtn = findViewById(R.id.setting);
        rateBtn = findViewById(R.id.shareapp);
        shareBtn = findViewById(R.id.rateit);


        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks must pass; with one granted and one denied the click falls to
                // requestPermissions, which asks only for the missing one.
                if (hasSelfPermission(AlphMainActivity.this, "android.permission.RECORD_AUDIO") &&
                        hasSelfPermission(AlphMainActivity.this, "android.permission.CAMERA"))
                    {
                    Intent appIntent = new Intent(AlphMainActivity.this, AlphSettingsActivity.class);
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appIntent);
                    displayInterstitial();
                } else {
                    requestPermissions();
                }

            }
        });

        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the store app's market scheme first; if no installed app handles it, the
                // catch opens the same listing as a web page.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getBaseContext().getPackageName()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName()));
                    startActivity(j);
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared text is the web listing for this app's own package, with the app name
                // as the subject.
                final String urlToShare = "https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName();
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, urlToShare);
                // createChooser makes the user pick a target app on each share even if a default
                // is set; the chooser title is empty.
                startActivity(Intent.createChooser(share, ""));
            }
        });

    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(AlphMainActivity.this)
                .setTitle("Do you want to exit?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AlphMainActivity.this.finish();
                                // After finish, System.exit ends the whole process rather than
                                // only this activity.
                                System.exit(0);
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                displayInterstitial();
                            }
                        }).show();


    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterAds.loadAd(adRequest);
    }

    /**
     * Shows nothing when ads are off; otherwise it prefers a loaded interstitial and, if none is
     * ready, asks AppTracker to show its module for the same placement.
     */
    private void displayInterstitial() {
        Boolean showAds = getApplication()
                .getSharedPreferences("OkeShayO", Context.MODE_PRIVATE)
                .getBoolean("value", true);
        if (showAds) {

            if (mInterAds.isLoaded()) {
                mInterAds.show();
            } else
                displayLeadBolt();


        }
    }

    /**
     * Drops any current module before caching a new one for LOCATION_CODE, so the next fallback in
     * displayInterstitial can show from the cache.
     */
    private void RequestLeadBolt() {
        AppTracker.destroyModule();
        AppTracker.loadModuleToCache(getApplicationContext(), LOCATION_CODE);
    }

    private void displayLeadBolt() {
        AppTracker.loadModule(getApplicationContext(), LOCATION_CODE);
    }

    /**
     * Only onModuleClosed does work: runOnUiThread moves the re-cache to the main thread, or runs
     * it at once when already there.
     */
    private AppModuleListener leadboltListener = new AppModuleListener() {
        @Override
        public void onModuleLoaded(String placement) {

        }

        @Override
        public void onModuleFailed(String placement, String error, boolean isCache) {

        }

        @Override
        public void onModuleClosed(String placement, boolean reward) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    RequestLeadBolt();
                }
            });

        }

        @Override
        public void onModuleClicked(String placement) {

        }

        @Override
        public void onModuleCached(String placement) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });
        }
    };

    /*   permissions    */

    private void requestPermissions() {
        // With nothing missing no dialog appears; otherwise a toast comes first when the system
        // wants a rationale for any missing permission, and then all missing ones are requested
        // together under request code 0.
        List<String> missingPermissions = getMissingPermissions(REQUIRED_PERMISSIONS);
        if (!missingPermissions.isEmpty()) {
            if (needPermissionsRationale(missingPermissions)) {
                Toast.makeText(this, "This application needs your permissions", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 0x0);
        }
    }

    /**
     * Stops at the first permission for which the system asks for a rationale, which it does after
     * an earlier denial.
     */
    private boolean needPermissionsRationale(List<String> missingPermissions) {
        boolean isNeed = false;
        for (String permission : missingPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                isNeed = true;
                break;
            }
        }
        return isNeed;
    }

    /**
     * The answer is not handled here; the settings button reads the permission state again on each
     * click.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Keeps the order of the input array; an empty input gives an empty list.
     */
    private List<String> getMissingPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Below Android 6 permissions are granted at install, so the short-circuit returns true
     * without calling Context.checkSelfPermission, which exists only from API 23.
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        return !isMNC() || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMNC() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
