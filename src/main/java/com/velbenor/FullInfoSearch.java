/*
 * Activity that only sets activity_full_info_search as its content view, with no other behaviour.
 */
package com.velbenor;

import android.os.Bundle;

public class FullInfoSearch extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_info_search);
    }
}
