/*
 * Dialog that shows an email and a mobile number for the user to confirm, then reports the choice
 * to the host through ConfirmListener. The values arrive as fragment arguments set in newInstance
 * and are read back in onViewCreated. The listener comes from BaseDialogFragment, which casts the
 * host context to ConfirmListener on attach.
 */
package com.renvovia.mhpsebseva;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class ConfirmContactDialog extends BaseDialogFragment<ConfirmContactDialog.ConfirmListener> {
    public interface ConfirmListener {
        void onProceed(ConfirmContactDialog dialog);
        void onEdit(ConfirmContactDialog dialog);
    }

    /**
     * Arguments are used rather than constructor fields so the values survive when the framework
     * recreates the fragment through its no-argument constructor.
     */
    public static ConfirmContactDialog newInstance(String email, String mobile) {
        ConfirmContactDialog d = new ConfirmContactDialog();
        Bundle b = new Bundle();
        b.putString("email", email);
        b.putString("mobile", mobile);
        d.setArguments(b);
        return (d);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_cnf_email_mob, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView iconView = view.findViewById(R.id.ivIcon);
        iconView.setImageResource(R.mipmap.ic_launcher);
        EditText mobileTextView = view.findViewById(R.id.etQPCnfMob);
        EditText emailView = view.findViewById(R.id.etQPCnfEm);

        // A null value hides its field instead of showing an empty box. getArguments() is non-null
        // only when the dialog was built through newInstance.
        if (getArguments().getString("email") != null) {
            emailView.setText(getArguments().getString("email"));
        } else {
            emailView.setVisibility(View.GONE);
        }

        if (getArguments().getString("mobile") != null) {
            mobileTextView.setText(getArguments().getString("mobile"));
        } else {
            mobileTextView.setVisibility(View.GONE);
        }

        // getListener() returns null after detach, so these handlers depend on being clicked while
        // the dialog is attached to a host that implements ConfirmListener.
        Button cnfBtn = view.findViewById(R.id.buttonProceed);
        Button editBtn = view.findViewById(R.id.buttonEdit);

        cnfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons notify the listener first and only then call dismiss().
                getListener().onProceed(ConfirmContactDialog.this);
                dismiss();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onEdit(ConfirmContactDialog.this);
                dismiss();
            }
        });
    }
}
