/*
 * Shows BillHistory rows in a RecyclerView. Each row has a name, consumer id, rounded amount, bill
 * number and due date behind localized label prefixes, plus an icon that opens the bill PDF screen
 * for that bill number and consumer id.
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

import java.util.List;

public class BillHistoryAdapter extends RecyclerView.Adapter<BillHistoryAdapter.BillHistoryViewHolder> {
    Context context;
    List<BillItem> billList;

    public BillHistoryAdapter(List<BillItem> billList, Context context) {
        this.billList = billList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return (billList.size());
    }

    @Override
    public void onBindViewHolder(BillHistoryViewHolder b, int position) {
        // Copied into a local so that the click listener below can capture it.
        String billNumber = new String(billList.get(position).billNumber);
        // Rounds to a whole number before formatting, so "123.6" becomes "124.00" and "123.4"
        // becomes "123.00". The amount must parse as a float or binding throws
        // NumberFormatException, and the output uses the default locale's decimal separator.
        String amount = String.format("%.2f", (float)Math.round(Float.parseFloat(billList.get(position).amount)));

        b.nameView.setText(billList.get(position).name);
        b.conIdView.setText(billList.get(position).conId);
        b.amountView.setText(context.getString(R.string.bAmt) + amount);
        b.billNoView.setText(context.getString(R.string.bNo) + billNumber);
        b.dueDateView.setText(context.getString(R.string.bDuDt) + billList.get(position).dueDate);
        b.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), VBillPdfActivity.class);
                i.putExtra("opbel", billNumber);
                i.putExtra("conID", billList.get(position).conId);
                v.getContext().startActivity(i);
            }
        });
    }

    @Override
    public BillHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated from the parent's context; the stored context is used only for the label
        // strings.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cv_bill_history_row, parent, false);
        return(new BillHistoryViewHolder(itemView));
    }

    public class BillHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView conIdView;
        TextView amountView;
        TextView dueDateView;
        TextView billNoView;
        ImageView iconView;

        public BillHistoryViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.tvCvBHRowName);
            conIdView = (TextView) v.findViewById(R.id.tvCvBHRowConId);
            amountView = (TextView) v.findViewById(R.id.tvCvBHRowAmt);
            dueDateView = (TextView) v.findViewById(R.id.tvCvBHRowDt1);
            billNoView = (TextView) v.findViewById(R.id.tvCvBHRowID);
            iconView = (ImageView) v.findViewById(R.id.ivCvBHRVb);
        }
    }
}
