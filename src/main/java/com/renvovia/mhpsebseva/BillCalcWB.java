package com.renvovia.mhpsebseva;

import android.os.Bundle;

/**
 * Only inflates its layout. No other setup happens here.
 */
public class BillCalcWB extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_calc_w_b);
    }
}
