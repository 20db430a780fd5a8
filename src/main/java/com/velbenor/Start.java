/*
 * Launch screen that loads saved preferences into AdConfig's static fields, counts launches,
 * creates the app's folder on shared storage, and copies the bundled music.mp3 asset when the
 * database path has no file of that name. If the file exists or the copy succeeds, a 1.2 s timer
 * plays the splash fade, then opens MainActivity and finishes; a failed copy ends the activity
 * instead. The theme is read through MessageDatabase last, after the timer has started.
 */
package com.velbenor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Start extends AppCompatActivity {
    Context activityContext = Start.this;
    MessageDatabase databaseHelper = new MessageDatabase(this);
    public int loginCount, themeMode;
    SharedPreferences internetModPrefs;
    ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set current view start layout
        setContentView(R.layout.activity_start);
        // fetch saved preferences
        SharedPreferences textSizePrefs = getSharedPreferences("textsize", MODE_PRIVATE);
        SharedPreferences categoryTextSizePrefs = getSharedPreferences("catytextsize", MODE_PRIVATE);
        SharedPreferences loginPrefs = getSharedPreferences("logint", MODE_PRIVATE);
        SharedPreferences.Editor loginEditor = loginPrefs.edit();
        getSharedPreferences("theme", MODE_PRIVATE);
        SharedPreferences rateSettingPrefs = getSharedPreferences("rete_set", MODE_PRIVATE);
        getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
        SharedPreferences orderCategoryPrefs = getSharedPreferences("ordercaty", MODE_PRIVATE);
        // load saved values into AdConfig
        AdConfig.textSize = textSizePrefs.getInt("textsize", 0);
        AdConfig.categoryTextSize = categoryTextSizePrefs.getInt("catytextsize", 0);
        AdConfig.rateSet = rateSettingPrefs.getInt("rete_set", 0);
        AdConfig.orderCategory = orderCategoryPrefs.getInt("ordercaty", 0);
        loginCount = loginPrefs.getInt("logint", 0);
        internetModPrefs = getSharedPreferences("internt_mod", MODE_PRIVATE);
        AdConfig.internetMode = internetModPrefs.getInt("internt_mod", 0);
        // Below Android 6 storage permission is granted at install, so it is recorded as held. On
        // newer versions AdConfig.sdcardPermission is not set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AdConfig.sdcardPermission = 1;
        }
        // Launch counter: a stored 4 becomes 5, both in AdConfig and in the "logint" preferences.
        AdConfig.loginCount = loginCount + 1;
        loginEditor.putInt("logint", loginCount + 1);
        loginEditor.apply();
        splashImage = findViewById(R.id.imageView2);
        // create .nomedia file to hide cached files from system media
        try {
            // The file stays empty. FileOutputStream truncates an existing one on each launch. If
            // mkdirs fails, opening the file throws an IOException, which is caught here.
            File path = Environment.getExternalStoragePublicDirectory("/Android/data");
            File dir = new File(path + "/com.velbenor");
            dir.mkdirs();
            File file = new File(path + "/com.velbenor", ".nomedia");
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // copy music file from assets to internal db folder
        if (getApplicationContext().getDatabasePath("music.mp3").exists()) {
            openMainAfterDelay();
        } else {
            databaseHelper.getWritableDatabase();
            // If the copy fails, the user is told and the splash closes; the empty database goes,
            // so the next launch copies again.
            if (copyMusicFromAssets(activityContext)) {
                openMainAfterDelay();
            } else {
                databaseHelper.close();
                deleteDatabase("music.mp3");
                Toast.makeText(activityContext, "تعذر تجهيز قاعدة الرسائل", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // apply theme (dark or light)
        try {
            // A value of 1 selects day mode; anything else is treated as night and stored in
            // AdConfig as 2. If getTheme throws, neither the night mode nor AdConfig.themeMode
            // changes.
            themeMode = databaseHelper.getTheme();
            if (themeMode == 1) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                AdConfig.themeMode = 1;
            } else {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                AdConfig.themeMode = 2;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // delay showing main activity by 1.2 seconds with fade animation
    private void openMainAfterDelay() {
        // With a 1200 ms total and an 800 ms interval, onTick runs at the start and the last 400
        // ms pass without another tick, so the fade is set up once. onFinish opens MainActivity
        // and finishes this activity, so back does not return to the splash.
        new CountDownTimer(1200, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The image is made visible and faded only on Lollipop and later; on older
                // versions it keeps the visibility set in the layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Start.this.splashImage.setVisibility(View.VISIBLE);
                    Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zerotofull);
                    Start.this.splashImage.setAnimation(fadeAnimation);
                }
            }

            @Override
            public void onFinish() {
                startActivity(new Intent(Start.this.activityContext, MainActivity.class));
                finish();
            }
        }.start();
    }

    // copy music file from assets to internal storage
    private boolean copyMusicFromAssets(Context context) {
        // Copies the asset in 4024-byte chunks. read returns -1 at the end, which the <= 0 test
        // catches. Any exception, including a missing asset, leaves copySuccess false.
        boolean copySuccess = false;
        try {
            InputStream in = context.getAssets().open("music.mp3");
            // The name is joined to MessageDatabase.databasePath as a plain string, so that path
            // must end with a separator and its folder must already exist.
            OutputStream out = new FileOutputStream(MessageDatabase.databasePath + "music.mp3");
            byte[] buffer = new byte[4024];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();
            copySuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copySuccess;
    }
}
