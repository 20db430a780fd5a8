/*
 * Replaces Environment.getExternalStoragePublicDirectory for Robolectric tests, so the type
 * argument becomes a path below the external storage directory and nothing is created on disk.
 */
package com.velbenor;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's external storage under Robolectric: a public directory is a path below the external
 * storage directory, as on a device, and asking for one creates nothing (Robolectric's own
 * resolves the app's absolute "/Android/data/..." names to the machine's root and makes them
 * folders, even where the app names a file).
 */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        // A leading slash in type stays below the parent: new File(parent, "/Android/data/x")
        // joins the two paths.
        return new File(getExternalStorageDirectory(), type);
    }
}
