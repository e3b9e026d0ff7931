/*
 * Binds ConsumptionItem rows to text-only cards in a RecyclerView. Each of the four lines is a
 * localized label prefix followed by the item's raw string, and no click handling is attached.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ConsumptionHistoryAdapter extends RecyclerView.Adapter<ConsumptionHistoryAdapter.ConsumptionHistoryViewHolder> {
    Context context;
    List<ConsumptionItem> items;

    /**
     * Keeps the caller's list by reference; the context is used only to fetch the label strings.
     */
    public ConsumptionHistoryAdapter(List<ConsumptionItem> list, Context context) {
        this.items = list;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return (items.size());
    }

    @Override
    public void onBindViewHolder(ConsumptionHistoryViewHolder b, int position) {
        // String concatenation turns a null field into the text "null" rather than failing.
        b.monthView.setText(context.getString(R.string.cHM_Y) + items.get(position).month);
        b.conNoView.setText(context.getString(R.string.cHBno) + items.get(position).conNo);
        b.amountView.setText(context.getString(R.string.cHBAm) + items.get(position).amount);
        b.unitsView.setText(context.getString(R.string.cHUnits) + items.get(position).units);
    }

    @Override
    public ConsumptionHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cv_cnsmn_history_row, parent, false);
        return(new ConsumptionHistoryViewHolder(inflatedView));
    }

    public class ConsumptionHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView conNoView;
        TextView monthView;
        TextView amountView;
        TextView unitsView;

        /**
         * The views are looked up once per holder and reused when the holder is bound to other
         * positions.
         */
        public ConsumptionHistoryViewHolder(View v) {
            super(v);
            monthView = v.findViewById(R.id.tvCvCnsmnHRowBno);
            conNoView = v.findViewById(R.id.tvCvCnsmnHRowBMnth);
            amountView = v.findViewById(R.id.tvCvCnsmnHRowAmt);
            unitsView = v.findViewById(R.id.tvCvCnsmnKRowUnitsCnsmd);
        }
    }
}
