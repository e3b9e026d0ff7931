/*
 * Supplies spinner rows that each show one payment gateway logo from bankLogos. The item count
 * comes from that two-entry array.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class PaymentGatewayAdapter extends BaseAdapter {
    Context context;

    String[] bankNames = {"HDFC", "BBPay"};
    int[] bankLogos = {R.drawable.hdfc_pg, R.drawable.bbpay_pg};

    LayoutInflater inflater;

    public PaymentGatewayAdapter(Context applicationContext) {
        this.context = applicationContext;
        this.inflater = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return (bankLogos.length);
    }

    /**
     * No item objects or stable ids are provided, so callers must work with the selected position.
     */
    @Override
    public Object getItem(int i) {
        return (null);
    }

    @Override
    public long getItemId(int i) {
        return (0);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call instead of reusing the recycled view. Because no parent
        // is passed, the row root's own layout params are dropped.
        view = inflater.inflate(R.layout.row_image_list_spinner, null);
        ImageView spinnerRowImageView = view.findViewById(R.id.spinnerRowPGImage);
        spinnerRowImageView.setImageResource(bankLogos[position]);
        return(view);
    }
}
