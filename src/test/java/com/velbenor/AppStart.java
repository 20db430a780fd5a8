/*
 * Runs the app from launch with the backend up, waits for the backend's categories to join those
 * already stored, then prints each laid-out row's title, count, and new-count badge when visible.
 */
package com.velbenor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the app runs from Start with the replacement backend, and what the
 * main screen then shows is printed, one category row a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.startBackend();
        try {
            MainActivity main = AppHost.launch();
            RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
            // The count before the backend answers is the stored categories. Waiting for it to
            // grow means the fetched ones have been added. If none arrive, idleUntil gives up and
            // the rows still print.
            int stored = list.getAdapter().getItemCount();
            AppHost.idleUntil(() -> list.getAdapter().getItemCount() > stored);
            AppHost.laidOut(list);
            System.out.println("MainActivity shows " + list.getAdapter().getItemCount() + " categories:");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView badge = (TextView) row.findViewById(R.id.catynewcount);
                // The badge is printed only when it is VISIBLE, so categories with no new messages
                // show two fields.
                System.out.println("  " + ((TextView) row.findViewById(R.id.texttitlecaty)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.catycount)).getText()
                        + (badge.getVisibility() == View.VISIBLE ? " | " + badge.getText() : ""));
            }
        } finally {
            // The backend is stopped even when launch or layout throws, so a later test class can
            // start its own.
            AppHost.stopBackend();
        }
    }
}
