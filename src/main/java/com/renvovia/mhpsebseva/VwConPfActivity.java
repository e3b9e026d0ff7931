/*
 * Shows a connection's profile in three text fields filled from intent extras: connection id,
 * name, and a sub-division label built by buildSdLabel.
 */
package com.renvovia.mhpsebseva;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class VwConPfActivity extends AppCompatActivity {

    //views
    EditText conIdField,userNameField,sdField;

    /**
     * Joins name and code as "name(code)", so "North" and "07" give "North(07)"; a missing extra
     * shows up as "null" in the text.
     */
    private String buildSdLabel(){
        String sdName = getIntent().getStringExtra("conSDName");
        String sdCode = getIntent().getStringExtra("conSDCode");

        return sdName + "(" + sdCode + ")";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vw_con_pf);

        //views
        conIdField = findViewById(R.id.etConPflConID);
        userNameField = findViewById(R.id.etConPflUN);
        sdField = findViewById(R.id.etConPflSD);

        //toolbar
        Toolbar toolbar = findViewById(R.id.tbConPfl);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow acts like the system back button.
                VwConPfActivity.this.onBackPressed();
            }
        });

        //data
        conIdField.setText(getIntent().getStringExtra("conID"));
        userNameField.setText(getIntent().getStringExtra("conName"));
        sdField.setText(buildSdLabel());
    }
}
