/*
 * Shows a bottom sheet of four text shortcuts, each of which starts a different screen; two of
 * them pass "N" under the key held in R.string.Ctype. onCreateView inflates the layout and stores
 * the four views in fields. onActivityCreated, which runs after it, attaches their click
 * listeners, so the fields are set before they are read.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet with four shortcuts. Each handler calls dismiss() before it starts its screen.
 */
public class MoreOptionsSheetFragment extends BottomSheetDialogFragment {
    /**
     * Static, so it is shared by every instance and outlives the fragment. It holds the last
     * context passed to onAttach.
     */
    public static Context appContext;

    private TextView regCompView;
    private TextView cmpStatusView;
    private TextView billCalcView;
    private TextView trfView;

    /**
     * The context argument is ignored; the fragment gets its context when it is attached.
     */
    public static MoreOptionsSheetFragment newInstance(Context context) {
        return new MoreOptionsSheetFragment();
    }

    /**
     * Dismisses the fragment when the sheet reaches STATE_HIDDEN; every other state and any slide
     * movement are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    dismiss();
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        regCompView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four handlers follow the same order: dismiss the sheet, then build an intent
                // from getContext() and start it from the fragment.
                dismiss();
                Intent regActIntent = new Intent(getContext(), RegCompActivity.class);
                // Passes "N" under the key stored in R.string.Ctype; the status shortcut below
                // sends the same pair.
                regActIntent.putExtra(getString(R.string.Ctype), "N");
                startActivity(regActIntent);
            }
        });

        billCalcView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent webViewIntent = new Intent(getContext(), BillViewWV.class);
                startActivity(webViewIntent);
            }
        });

        cmpStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent cmpStatusIntent = new Intent(getContext(), VwNcCmpActivity.class);
                cmpStatusIntent.putExtra(getString(R.string.Ctype), "N");
                startActivity(cmpStatusIntent);
            }
        });

        trfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent trfIntent = new Intent(getContext(), TrfWV.class);
                startActivity(trfIntent);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.btm_sheet_more_options, container, false);

        regCompView = view.findViewById(R.id.TvClkWvRegCmp);
        cmpStatusView = view.findViewById(R.id.TvClkWvCmpStatus);
        billCalcView = view.findViewById(R.id.TvClkWvBillCalc);
        trfView = view.findViewById(R.id.TvClkWvTrf);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
