/*
 * Settings screen that shows the values held in AdConfig's static fields and lets the user change
 * font sizes, category order, internet mode and theme, writing each change to AdConfig and to its
 * own SharedPreferences file. onCreate binds the views and fills them from AdConfig before any
 * listener is attached, so that first pass writes nothing. A theme change also goes through
 * MessageDatabase and recreates the activity, so onCreate runs again with the new mode. Tapping
 * either cache label asks for storage permission when AdConfig records none, then deletes the
 * entries directly inside the app's folder on shared external storage.
 */
package com.velbenor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SettingActive extends AppCompatActivity {
    /**
     * Built with the activity as its context when the field is initialised, before onCreate runs;
     * only the theme listener uses it, to read and write the theme.
     */
    MessageDatabase themeManager = new MessageDatabase(this);
    SeekBar fontSizeSeekBar, categoryFontSeekBar;
    TextView fontSizeText, categoryFontSizeText, fontSizeValueText, categoryTitleText, orderTitle, cacheTitle;
    Switch internetSwitch, themeSwitch;
    CheckBox orderCheckBox;
    /**
     * Kept as a field so the anonymous listeners can pass the activity to Toast.makeText.
     */
    Context activityContext = SettingActive.this;
    ImageView backButton;

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_active);
        Toolbar toolbar = findViewById(R.id.messagtoolbarseeting);
        setSupportActionBar(toolbar);
        backButton = findViewById(R.id.itembackmessagesetting);
        fontSizeSeekBar = findViewById(R.id.seekbarsizetext);
        categoryFontSeekBar = findViewById(R.id.seekbarsizetextcaty);
        fontSizeValueText = findViewById(R.id.textfontsizesetting);
        fontSizeText = findViewById(R.id.fontsizesittingtext);
        categoryTitleText = findViewById(R.id.titlesizesittingcaty);
        categoryFontSizeText = findViewById(R.id.textfontsizesettincaty);
        // Start loads these sizes and leaves them at 0 when none was saved, which puts the bar at
        // its start and shows "0".
        fontSizeSeekBar.setProgress(AdConfig.textSize);
        categoryFontSeekBar.setProgress(AdConfig.categoryTextSize);
        fontSizeValueText.setText(String.valueOf(AdConfig.textSize));
        categoryFontSizeText.setText(String.valueOf(AdConfig.categoryTextSize));
        orderCheckBox = findViewById(R.id.checkboxcatysettingorder);
        orderTitle = findViewById(R.id.texttitlecatyettingorder);

        internetSwitch = findViewById(R.id.saveinterntsetting);
        themeSwitch = findViewById(R.id.nethmodsettingid_sweitch);

        cacheTitle = findViewById(R.id.cachtitle);
        cacheInfo = findViewById(R.id.cachinfo);
        // One editor per file is kept and reused by setOrderCategory and the internet listener;
        // every change is written with apply(), which does not block.
        orderEditor = getSharedPreferences("ordercaty", MODE_PRIVATE).edit();
        internetModPrefs = getSharedPreferences("internt_mod", MODE_PRIVATE);
        // Local copy of the order flag. The title click handler reads it to choose the direction
        // of the toggle, so setOrderCategory must keep it in step with AdConfig.
        orderCategory = AdConfig.orderCategory;
        internetModEditor = internetModPrefs.edit();
        sdcardPermission = AdConfig.sdcardPermission;
        themeMode = AdConfig.themeMode;
        // theme mode 1 = light, 2 = dark
        if (themeMode == 1) {
            // Any themeMode other than 1 is shown as dark.
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            themeSwitch.setChecked(false);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            themeSwitch.setChecked(true);
        }
        // A mode of 1 shows the switch on; any other value shows it off.
        int internetMode = AdConfig.internetMode;
        internetSwitch.setChecked(true);
        if (internetMode == 1) {
            internetSwitch.setChecked(true);
        } else {
            internetSwitch.setChecked(false);
        }
        internetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The new value comes from flipping AdConfig.internetMode, not from isChecked: 0
                // becomes 1 and 1 becomes 0, and the switch is set to match. Any other stored
                // value changes nothing. Setting the switch to the state it already has does not
                // call this listener again.
                if (AdConfig.internetMode == 0) {
                    internetSwitch.setChecked(true);
                    internetModEditor.putInt("internt_mod", 1);
                    internetModEditor.apply();
                    AdConfig.internetMode = 1;
                } else if (AdConfig.internetMode == 1) {
                    internetModEditor.putInt("internt_mod", 0);
                    AdConfig.internetMode = 0;
                    internetModEditor.apply();
                    internetSwitch.setChecked(false);
                }
            }
        });
        themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The current theme is re-read from MessageDatabase, not from the themeMode field.
                // A 1 becomes 2 (night) and a 2 becomes 1 (day); any other value does nothing. The
                // new mode is stored in AdConfig, the database and the "theme" preferences, and
                // MainActivity.resumeFlag is set to 1. Then recreate() rebuilds the screen, and
                // onCreate reads AdConfig.themeMode again.
                themePrefs = getSharedPreferences("theme", MODE_PRIVATE);
                themeMode = themeManager.getTheme();
                SharedPreferences.Editor editor = themePrefs.edit();
                if (themeMode == 1) {
                    themeSwitch.setChecked(true);
                    AdConfig.themeMode = 2;
                    themeManager.setTheme(2);
                    MainActivity.resumeFlag = 1;
                    editor.putInt("theme", 2).apply();
                    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    SettingActive.this.recreate();
                } else if (themeMode == 2) {
                    themeSwitch.setChecked(false);
                    themeManager.setTheme(1);
                    AdConfig.themeMode = 1;
                    MainActivity.resumeFlag = 1;
                    editor.putInt("theme", 1).apply();
                    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    SettingActive.this.recreate();
                }
            }
        });

        // A stored order of 0 leaves the box unchecked; any other value checks it.
        if (orderCategory == 0) {
            orderCheckBox.setChecked(false);
        } else {
            orderCheckBox.setChecked(true);
        }
        orderTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title toggles by the orderCategory field, not by the box, so both
                // change through setOrderCategory.
                if (orderCategory == 0) {
                    setOrderCategory(true);
                } else {
                    setOrderCategory(false);
                }
            }
        });
        orderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setOrderCategory(isChecked);
            }
        });

        setTitle("");
        // The initial setProgress ran before this listener was attached, so the size saved when a
        // touch ends is read from the bar. Progress is previewed live and saved only when a touch
        // ends, so one drag causes one write.
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging to 18 shows "18" and resizes the preview label to 18 sp, because
                // TextView.setTextSize(float) takes scaled pixels; nothing is saved yet.
                fontSizeValueText.setText(String.valueOf(progress));
                fontSizeText.setTextSize(progress);
                fontSize = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                fontSize = seekBar.getProgress();
                SharedPreferences textSizePrefs = getSharedPreferences("textsize", MODE_PRIVATE);
                SharedPreferences.Editor edit = textSizePrefs.edit();
                edit.putInt("textsize", fontSize);
                edit.apply();
                // AdConfig is updated as well, so screens opened later in this run use the new
                // size without re-reading the preferences.
                AdConfig.textSize = fontSize;
            }
        });
        categoryFontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same preview-then-save steps as the text bar, but under the separate
                // "catytextsize" file and key, so the two sizes stay independent.
                categoryFontSizeText.setText(String.valueOf(progress));
                categoryTitleText.setTextSize(progress);
                categoryFontSize = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                categoryFontSize = seekBar.getProgress();
                SharedPreferences textSizePrefs = getSharedPreferences("catytextsize", MODE_PRIVATE);
                SharedPreferences.Editor edit = textSizePrefs.edit();
                edit.putInt("catytextsize", categoryFontSize);
                edit.apply();
                AdConfig.categoryTextSize = categoryFontSize;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        cacheTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File cacheDir;

                // The permission request returns at once and its answer arrives later in
                // onRequestPermissionsResult, so the listing below runs without waiting for it.
                if (AdConfig.sdcardPermission == 0) {
                    requestStoragePermission();
                }
                // Resolved under the root of shared external storage; this is the same folder that
                // Start creates and marks with an empty .nomedia file.
                cacheDir = Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
                File[] cacheFiles = cacheDir.listFiles();
                Toast.makeText(activityContext, "تم مسح التخزين المؤقت بنجاح", Toast.LENGTH_SHORT).show();
                // listFiles returns null when the folder is missing or cannot be read, so that
                // case and an empty folder skip the loop. The toast shows in every case. Only the
                // entries one level down are deleted, and the result of each delete is ignored.
                if (cacheFiles != null && cacheFiles.length != 0) {
                    for (int count = 0; count < cacheFiles.length; count = count + 1) {
                        if (cacheFiles[count].exists()) {
                            cacheFiles[count].delete();
                        }
                    }
                }
            }
        });
        // Runs the same clearing steps as the cache title, attached to the info label.
        cacheInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File cacheDir;
                if (AdConfig.sdcardPermission == 0) {
                    requestStoragePermission();

                }
                cacheDir = Environment.getExternalStoragePublicDirectory("/Android/data/com.velbenor/");
                File[] cacheFiles = cacheDir.listFiles();
                Toast.makeText(activityContext, "تم مسح التخزين المؤقت بنجاح", Toast.LENGTH_SHORT).show();
                if (cacheFiles != null && cacheFiles.length != 0) {
                    for (int count = 0; count < cacheFiles.length; count = count + 1) {
                        if (cacheFiles[count].exists()) {
                            cacheFiles[count].delete();
                        }
                    }

                }
            }
        });
    }

    TextView cacheInfo;
    SharedPreferences themePrefs, internetModPrefs;
    public int orderCategory;
    public int fontSize;
    SharedPreferences.Editor orderEditor, internetModEditor;
    public int categoryFontSize, sdcardPermission;
    int themeMode;

    /**
     * Checking the box from here calls the box's listener, which calls this method again with the
     * same value. Inside that nested call setChecked meets a box already in that state and calls
     * no listener, so the nesting stops after one level. AdConfig, the "ordercaty" preference and
     * the orderCategory field all end as 1 for checked and 0 for unchecked.
     */
    public void setOrderCategory(boolean isChecked) {
        orderCheckBox.setChecked(isChecked);
        if (isChecked) {
            AdConfig.orderCategory = 1;
            orderEditor.putInt("ordercaty", 1);
            orderEditor.apply();
            orderCheckBox.setChecked(isChecked);
            orderCategory = 1;
        } else {
            AdConfig.orderCategory = 0;
            orderEditor.putInt("ordercaty", 0);
            orderEditor.apply();
            orderCategory = 0;
            orderCheckBox.setChecked(isChecked);
        }
    }

    // runtime permission is only needed from Android 6 on
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the toast explains it before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(SettingActive.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(SettingActive.this.activityContext, "يجب السماح للوصول الى ذاكرة الهاتف لعرض الصور", Toast.LENGTH_LONG).show();
            }
            // Request code 0 is passed, but onRequestPermissionsResult ignores the code and reads
            // only the first result.
            ActivityCompat.requestPermissions(SettingActive.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result counts. An empty array, as when the request is cancelled, is
        // treated as a denial. Either outcome goes to AdConfig and to the "pramssiomsdcard"
        // preferences.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AdConfig.sdcardPermission = 1;
            SharedPreferences permissionPrefs = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
            SharedPreferences.Editor edit = permissionPrefs.edit();
            edit.putInt("pramssiomsdcard", 1);
            edit.apply();
        } else {
            AdConfig.sdcardPermission = 0;
            SharedPreferences permissionPrefs = getSharedPreferences("pramssiomsdcard", MODE_PRIVATE);
            SharedPreferences.Editor edit = permissionPrefs.edit();
            edit.putInt("pramssiomsdcard", 0);
            edit.apply();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
