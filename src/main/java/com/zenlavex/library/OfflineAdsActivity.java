package com.zenlavex.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import zenlavex.com.libchartboost.R;

/**
 * Full-screen offline interstitial: the DRAWABLE extra fills the screen, tapping it opens the store
 * page of the PACKAGE extra, and the close button ends the screen.
 */
public class OfflineAdsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_ads);

        // Read once here. Every tap on the screen opens the store page for this value.
        final String packageName = getIntent().getStringExtra("PACKAGE");
        View root = findViewById(R.id.layout_root);
        // A missing DRAWABLE extra gives 0, which setBackgroundResource treats as no background.
        root.setBackgroundResource(getIntent().getIntExtra("DRAWABLE", 0));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOtherApp(packageName);
            }
        });

        findViewById(R.id.btnCloseAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Go to playstore other app
    private void openOtherApp(String appPackageName) {
        try {
            // The market: scheme opens the store app. When no activity handles it, the store's web
            // page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
