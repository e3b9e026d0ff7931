/*
 * Binds a list of AccountItem objects to account cards in a RecyclerView, colouring each non-zero
 * bill amount by comparing its due date with the date string passed in, and wires three touch
 * targets per row. The row opens the dashboard with the account's fields as extras. The amount
 * card opens the advance-payment screen when the amount is "0" and the dashboard otherwise. The
 * remove icon asks a hosting HomeActivity to drop the account. The list is kept by reference, so
 * changes the caller makes to it show in getItemCount and in later binds.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {
    Context context;
    List<AccountItem> accounts;
    /**
     * Read each time a row with an amount other than "0" is bound; the due date is compared
     * against this value.
     */
    String currentDate;
    /**
     * Only forwarded to the dashboard as the "userID" extra.
     */
    String userId;

    /**
     * currentDate must be in yyyy-MM-dd form, like the due dates parsed in onBindViewHolder.
     */
    public AccountListAdapter(Context context, List<AccountItem> accounts, String currentDate, String userId) {
        this.context = context;
        this.accounts = accounts;
        this.currentDate = currentDate;
        this.userId = userId;
    }

    /**
     * Holds only the most recently inflated row, because each onCreateViewHolder call overwrites
     * it.
     */
    View inflatedView;

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        TextView conIdView;
        TextView nameView;
        TextView amountView;
        LinearLayout rowLayout;
        CardView cardView;
        ImageView remIcon;
        ImageView arrowView;

        public AccountViewHolder(View holderView) {
            super(holderView);
            remIcon = (ImageView)holderView.findViewById(R.id.iconRem);
            rowLayout = (LinearLayout) holderView.findViewById(R.id.rvLinLayout);
            nameView = (TextView) holderView.findViewById(R.id.firstLine);
            conIdView = (TextView) holderView.findViewById(R.id.secondLine);
            amountView = (TextView) holderView.findViewById(R.id.tvBillAmount);
            cardView = (CardView) holderView.findViewById(R.id.cvArAmntBG);
            arrowView = (ImageView) holderView.findViewById(R.id.ivCvArRtArrow);
        }
    }

    @Override
    public int getItemCount() {
        return (accounts.size());
    }

    @Override
    public void onBindViewHolder(AccountViewHolder a, int position) {
        AccountItem item = accounts.get(position);

        a.nameView.setText(item.getConName());

        a.conIdView.setText(item.getConId());
        // Only the exact string "0" counts as nothing owed; "0.00" or " 0" take the due-date
        // colouring path.
        if (!item.getBillAmount().equals("0")) {
            int black = 0;
            int white = Color.WHITE;
            int red = Color.RED;
            int yellow = Color.YELLOW;
            int blue = Color.BLUE;

            SimpleDateFormat sdf;
            // A new formatter is made for each bind. Both strings parse to midnight in the default
            // time zone, so the comparison works by whole days.
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date dueDate = new Date();
            Date cd = new Date();
            // If either string fails to parse, the trace is printed and that Date keeps its
            // construction-time value, the current instant, so the colour no longer follows the
            // strings.
            try {
                dueDate = sdf.parse(item.getDueDate());
                cd = sdf.parse(currentDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            int colourId = 0;
            // Negative when the due date is earlier, zero when equal, positive when later.
            // Example: a due date equal to currentDate gives 0, a red card and white text; a due
            // date one day later gives a positive value, a yellow card and blue text.
            int factor = dueDate.compareTo(cd);

            // Due date reached or passed
            if (factor <= 0)
            {
                colourId = red;
                a.amountView.setTextColor(white);
                a.arrowView.setImageResource(R.drawable.ic_keyboard_arrow_right_light_24dp);
            } else if (factor > 0)
            {
                colourId = yellow;
                a.amountView.setTextColor(blue);
                a.arrowView.setImageResource(R.drawable.ic_action_right_blue);
            } else {
                a.amountView.setTextColor(black);
                colourId = black;
            }

            a.amountView.setText(item.getBillAmount());
            a.cardView.setCardBackgroundColor(colourId);
        } else {
            // Always true here, since this branch is reached only for "0".
            if (item.getBillAmount().equals("0")) {
                a.amountView.setTextColor(Color.WHITE);
            }
            // Html.fromHtml with a mode flag exists from API 24; older versions use the
            // one-argument form. In both cases the <br> puts the label on two lines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                a.amountView.setText(Html.fromHtml("Pay as<br>Advance", Html.FROM_HTML_MODE_LEGACY));
            } else {
                a.amountView.setText(Html.fromHtml("Pay as<br>Advance"));
            }

            a.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

            a.arrowView.setImageResource(R.drawable.ic_keyboard_arrow_right_light_24dp);
        }

        a.rowLayout.setOnClickListener(new View.OnClickListener() {
            //Code to launch Dashboard
            @Override
            public void onClick(View view) {
                // Only this row listener checks AccountItem.clickEnabled; the card listener below
                // opens its screens whatever the flag holds. The extras are read from the list at
                // the position captured at bind time.
                if(AccountItem.clickEnabled) {
                    Intent dashboardIntent = new Intent(view.getContext(), DashboardActivity.class);
                    dashboardIntent.putExtra("conName", accounts.get(position).getConName());
                    dashboardIntent.putExtra("conID", accounts.get(position).getConId());
                    dashboardIntent.putExtra("billAmt", accounts.get(position).getBillAmount());
                    dashboardIntent.putExtra("duDt", accounts.get(position).getDueDate());
                    dashboardIntent.putExtra("sdName", accounts.get(position).getSdName());
                    dashboardIntent.putExtra("sdCode", accounts.get(position).getSdCode());
                    dashboardIntent.putExtra("userID", userId);
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context needs the new-task flag.
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(dashboardIntent);
                }
            }
        });

        a.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same "0" test as binding. A zero amount opens the advance-payment
                // screen with only the consumer id and name; any other amount opens the dashboard
                // with the same seven extras as the row click.
                if(accounts.get(position).getBillAmount().equals("0")) {
                    Intent payAdvIntent = new Intent(view.getContext(), PayAdvBillActivity.class);
                    payAdvIntent.putExtra("ConId", accounts.get(position).getConId());
                    payAdvIntent.putExtra("CName", accounts.get(position).getConName());
                    payAdvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(payAdvIntent);
                } else {
                    Intent dashboardIntent = new Intent(view.getContext(), DashboardActivity.class);

                    dashboardIntent.putExtra("conName", accounts.get(position).getConName());
                    dashboardIntent.putExtra("conID", accounts.get(position).getConId());
                    dashboardIntent.putExtra("billAmt", accounts.get(position).getBillAmount());
                    dashboardIntent.putExtra("duDt", accounts.get(position).getDueDate());
                    dashboardIntent.putExtra("sdName", accounts.get(position).getSdName());
                    dashboardIntent.putExtra("sdCode", accounts.get(position).getSdCode());
                    dashboardIntent.putExtra("userID", userId);
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(dashboardIntent);
                }
            }
        });

        a.remIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal is delegated to HomeActivity, so in any other host the icon does
                // nothing. It passes the holder's current adapter position but reads conId at the
                // position from bind time.
                if (context instanceof HomeActivity) {
                    ((HomeActivity) context).removeAccount(a.getAdapterPosition(), accounts.get(position).getConId());
                }
            }
        });
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attach set to false applies the parent's layout params without
        // adding the view; RecyclerView attaches it itself.
        inflatedView = LayoutInflater.from(context).inflate(R.layout.cv_account_row, viewGroup, false);
        return(new AccountViewHolder(inflatedView));
    }
}
