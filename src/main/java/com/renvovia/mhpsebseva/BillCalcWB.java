/*
 * Activity whose only work is inflating the activity_bill_calc_w_b layout; all other behaviour
 * comes from AppCompatActivity.
 */
package com.renvovia.mhpsebseva;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BillCalcWB extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_calc_w_b);
    }
}
