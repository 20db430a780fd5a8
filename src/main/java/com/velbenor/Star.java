/*
 * Exit screen that offers to rate the app. It sizes its texts from AdConfig and animates the "yes"
 * label. Its three methods that take a View have the click-handler signature. Leaving by back or
 * through reteapp sets MainActivity.exitFlag before finishing, rememberleter finishes without it,
 * and reteappyes records the rating and opens the store listing.
 */
package com.velbenor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

public class Star extends AppCompatActivity {
    Context activityContext = Star.this;
    TextView titleText, retestText, rememberText, yesText;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MainActivity.exitFlag = 1;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);
        setTitle("خروج");
        titleText = findViewById(R.id.startexttitle);
        retestText = findViewById(R.id.retestar);
        rememberText = findViewById(R.id.remembertext);
        yesText = findViewById(R.id.retestaryes);
        // Start loads a size of 0 when none was saved, so in that case the sizes from the layout
        // are kept.
        if (AdConfig.textSize != 0) {
            titleText.setTextSize(AdConfig.textSize);
            retestText.setTextSize(AdConfig.textSize);
            rememberText.setTextSize(AdConfig.textSize);
            yesText.setTextSize(AdConfig.textSize);
        }
        Animation anim = AnimationUtils.loadAnimation(activityContext, R.anim.sheck);

        yesText.setAnimation(anim);
        anim.start();
        anim.setRepeatCount(0);
    }

    public void rememberleter(View view) {
        finish();
    }

    public void reteapp(View view) {
        MainActivity.exitFlag = 1;
        finish();
    }

    public void reteappyes(View view) {
        String appPackageName = getPackageName();
        try {
            // The rated flag is saved before the store is opened, so it stays set even when the
            // market intent fails and the web address is used.
            SharedPreferences rateSettingPrefs = getSharedPreferences("rete_set", MODE_PRIVATE);
            SharedPreferences.Editor editor = rateSettingPrefs.edit();
            editor.putInt("rete_set", 1);
            editor.apply();
            AdConfig.rateSet = 1;
            // A market: URI needs a store app to handle it. Without one, startActivity throws
            // ActivityNotFoundException and the same listing opens over https.
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        Toast.makeText(this.activityContext, "شكرا لتقييمك", Toast.LENGTH_SHORT).show();
    }
}
