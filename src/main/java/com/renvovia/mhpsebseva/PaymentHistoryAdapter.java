/*
 * Lists past payments in a RecyclerView and lets the user open a payment slip for any row. Each
 * record is a ConnectionDetails whose getters are mapped to payment fields: email to amount,
 * division to date, circle to receipt or transaction number, and mobile to payment mode.
 * onBindViewHolder fills the labelled TextViews from that record and wires the download icon to
 * start VwPaymentSlipActivity with the same values passed as extras.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.PaymentHistoryViewHolder> {
    List<ConnectionDetails> records = Collections.emptyList();
    Context context;

    public class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {

        TextView nameText,conIdText,amountText,dateText,receiptNoText,sectionDivText;
        ImageView downloadIcon;
        public PaymentHistoryViewHolder(View pyHtr){
            super(pyHtr);
            nameText=(TextView)pyHtr.findViewById(R.id.tvCvPhRowName);
            conIdText=(TextView)pyHtr.findViewById(R.id.tvCvPhRowConId);
            amountText=(TextView)pyHtr.findViewById(R.id.tvCvPhRowAmt);
            dateText=(TextView)pyHtr.findViewById(R.id.tvCvPhRowDt);
            receiptNoText=(TextView)pyHtr.findViewById(R.id.tvCvPhRowRcptNo);
            sectionDivText=(TextView)pyHtr.findViewById(R.id.tvCvPhRowSdName);
            downloadIcon=(ImageView)pyHtr.findViewById(R.id.ivPhDwn);
        }
    }

    public PaymentHistoryAdapter(List<ConnectionDetails> records, Context context){
        this.records=records;
        this.context=context;
    }

    @Override
    public PaymentHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cv_pay_histor_row,parent,false);
        return new PaymentHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PaymentHistoryViewHolder holder, final int position) {
        holder.nameText.setText(records.get(position).getName());
        holder.conIdText.setText(records.get(position).getConsumerNo());
        // Labels are read with getString from string resources, so they follow the app's resource
        // configuration, and the record's value is appended right after the label.
        holder.amountText.setText(context.getString(R.string.bAmt)+records.get(position).getEmail());
        holder.dateText.setText(context.getString(R.string.phDate)+records.get(position).getDivision());
        holder.receiptNoText.setText(context.getString(R.string.phRctNo)+records.get(position).getCircle());
        holder.sectionDivText.setText(context.getString(R.string.phSDiv)+records.get(position).getSubDivision());
        // Opens the payment slip for this record
        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            // The listener is set again on every bind, replacing the one left by whatever record
            // this recycled holder showed before.
            @Override
            public void onClick(View v) {
                // Using the clicked view's context to build and start the intent means the
                // adapter's stored context is not needed here.
                Intent intent = new Intent(v.getContext(), VwPaymentSlipActivity.class);
                // The slip receives the row's values under these keys, using the same getters as
                // the labels, so "Amt" and the amount shown both come from getEmail.
                intent.putExtra("ConId",records.get(position).getConsumerNo());
                intent.putExtra("ConName",records.get(position).getName());
                intent.putExtra("TxnNo",records.get(position).getCircle());
                intent.putExtra("PmtDate",records.get(position).getDivision());
                // PmtMode is the only extra whose value is not also shown in the row.
                intent.putExtra("PmtMode",records.get(position).getMobile());
                intent.putExtra("Amt",records.get(position).getEmail());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }
}
