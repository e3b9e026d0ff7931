/*
 * Screen that only inflates the activity_comp_mgmt layout and has no logic of its own.
 */
package com.renvovia.mhpsebseva;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CompMgmtActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comp_mgmt);
    }
}
