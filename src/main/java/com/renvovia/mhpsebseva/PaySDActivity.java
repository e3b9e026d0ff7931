/*
 * Shows a payment form with the consumer id and name from the extras, an amount field and a
 * spinner of payment gateways supplied by PaymentGatewayAdapter. selectedPg takes the spinner
 * position only when a user interaction came before the selection event. Selections the spinner
 * fires on its own, such as the one when the adapter is set, leave it unchanged. The value
 * survives recreation through the saved state. Submit only shows a dialog naming the selected
 * position.
 */
package com.renvovia.mhpsebseva;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PaySDActivity extends AppCompatActivity {

    EditText conIdEdit, nameEdit, amountEdit;
    Spinner pgSpinner;
    private Button submitButton;
    private String conId;
    private String customerName;
    // set on user interaction so only selections made by the user are taken
    private boolean userInteracted = false;
    /**
     * Position of the chosen gateway in the spinner, starting at 0. It is restored from saved
     * state in onCreate.
     */
    private int selectedPg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_sd);
        if (savedInstanceState != null) {
            selectedPg = savedInstanceState.getInt("selectedPg");
        }

        conId = getIntent().getStringExtra("ConId");
        customerName = getIntent().getStringExtra("CName");

        conIdEdit = findViewById(R.id.etPSDCID);
        nameEdit = findViewById(R.id.etPSDCName);
        amountEdit = findViewById(R.id.etPSDAdAmt);

        conIdEdit.setText(conId);
        nameEdit.setText(customerName);

        submitButton = findViewById(R.id.btnPSDSubmit);
        pgSpinner = findViewById(R.id.spPSDPG);

        Toolbar toolbar =  findViewById(R.id.tbPSD1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //payment gateway options
        PaymentGatewayAdapter pgAdapter = new PaymentGatewayAdapter(getApplicationContext());
        pgSpinner.setAdapter(pgAdapter);

        //onItemSelectListener
        pgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The flag is reset after every event, so one interaction admits one selection.
                // For example, after recreation with selectedPg 2, the spinner's own event at
                // setup arrives without a touch and leaves 2 in place.
                if (userInteracted){
                    selectedPg = position;
                }
                userInteracted = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!PaySDActivity.this.isFinishing()) { //if activity isn't finishing
                    new AlertDialog.Builder(PaySDActivity.this)
                            .setMessage("Selected PG is " + selectedPg)
                            .setCancelable(false)
                            .setPositiveButton("OK", null)
                            .show();

                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The spinner restores its own selection without a touch, so the choice is kept here too.
        outState.putInt("selectedPg", selectedPg);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Called by the framework for any touch or key on this activity, just before that event is
        // dispatched.
        userInteracted = true;
    }
}
