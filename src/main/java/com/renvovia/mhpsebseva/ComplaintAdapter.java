/*
 * Shows a list of complaint records in a RecyclerView, one inflated card per ComplaintItem.
 * onCreateViewHolder inflates the row layout and the holder looks up its nine TextViews once, so
 * onBindViewHolder only fills in text for the record at the given position. The list is kept by
 * reference exactly as passed in, and getItemCount reads its current size.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintViewHolder> {
    /**
     * Starts empty but the constructor replaces it; a null list passed there makes getItemCount
     * and binding throw NullPointerException.
     */
    List<ComplaintItem> records = Collections.emptyList();
    Context context;
    /**
     * Caches the row's TextViews so a recycled holder is rebound without repeating the
     * findViewById lookups.
     */
    public class ComplaintViewHolder extends RecyclerView.ViewHolder{
        TextView conIdText, docketNoText,descText,dateText,timeText,statusText,remarksText,remarksDateText,remarksTimeText;
        public ComplaintViewHolder(View itemView){
            super(itemView);
            conIdText=(TextView)itemView.findViewById(R.id.tvVwCmpRowConId);
            docketNoText=(TextView)itemView.findViewById(R.id.tvVwCmpRowDocNo);
            descText=(TextView)itemView.findViewById(R.id.tvVwCmpRowDesc);
            dateText=(TextView)itemView.findViewById(R.id.tvVwCmpRow2);
            timeText=(TextView)itemView.findViewById(R.id.tvVwCmpRow3);
            statusText=(TextView)itemView.findViewById(R.id.tvVwCmpRow4);
            remarksText=(TextView)itemView.findViewById(R.id.tvVwCmpRow5);
            remarksDateText=(TextView)itemView.findViewById(R.id.tvVwCmpRow6);
            remarksTimeText=(TextView)itemView.findViewById(R.id.tvVwCmpRow7);
        }
    }

    public ComplaintAdapter(List<ComplaintItem> records, Context context){
        this.records=records;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(ComplaintViewHolder holder, int position) {
        holder.conIdText.setText(records.get(position).getConId());
        // Apart from the consumer id, each field gets a fixed English label before its value, for
        // example a docket number D12 shows as "Docket No. : D12".
        holder.docketNoText.setText("Docket No. : "+records.get(position).getDocketNo());
        holder.dateText.setText("Date : "+records.get(position).getDate());
        holder.timeText.setText("Time : "+records.get(position).getTime());
        holder.statusText.setText("Status : "+records.get(position).getStatus());
        holder.remarksText.setText("Remarks : "+records.get(position).getRemarks());
        holder.remarksDateText.setText("Remarks Date : "+records.get(position).getRemarksDate());
        holder.remarksTimeText.setText("Remarks Time : "+records.get(position).getRemarksTime());
        // The description label comes from the cmpDesc string resource instead, and concatenating
        // it turns the resource text into a plain String before the description is appended.
        holder.descText.setText(context.getText(R.string.cmpDesc)+records.get(position).getDescription());
    }

    @Override
    public ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout's own layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cv_vcw_cmp__row,parent,false);
        return new ComplaintViewHolder(view);
    }
}
