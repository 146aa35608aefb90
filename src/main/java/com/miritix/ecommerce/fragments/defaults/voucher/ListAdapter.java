/*
 * Binds Voucher items into rows of R.layout.fragment_voucher: the trimmed id, the note, the terms
 * after an asterisk, a validity range and the value with an "Rp " prefix. Both dates in the range
 * are converted from a timestamp with milliseconds to day-month-year. Clicks and each finished
 * bind go to List.FragmentVoucherListener. The item list is the one the List fragment owns and
 * fills, read directly on each call.
 */
package com.miritix.ecommerce.fragments.defaults.voucher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.elements.Voucher;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Text;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    
    private final List fragmentList;
    private final List.FragmentVoucherListener actions;
    /**
     * Same instance the List fragment fills and clears; getItemCount reflects its changes once the
     * fragment notifies the adapter.
     */
    private final java.util.List<Voucher> mValues;

    public ListAdapter(java.util.List<Voucher> vouchers, List fragment, List.FragmentVoucherListener fragmentVoucherListener){
        mValues         = vouchers;
        actions         = fragmentVoucherListener;
        fragmentList    = fragment;
        
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_voucher, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Kept on the holder so the click listener reports the voucher this row shows now, after
        // recycling too.
        holder.voucher                  = mValues.get(position);
    
        String str = holder.voucher.getId().trim();
        holder.textviewNo.setText(str);
    
        str = holder.voucher.getNote();
        holder.textViewDesc.setText(str);
        
        str = "*"+holder.voucher.getTerms();
        holder.textViewTerms.setText(str);
            
        // The input pattern includes milliseconds, unlike the transaction adapter's, so both dates
        // are read as timestamps with a .SSS part.
        str = "Valid: "
                +Date.changeDateStringFormat(holder.voucher.getDateStart()
                    , "yyyy-MM-dd HH:mm:ss.SSS"
                    , "dd-MM-yyyy"
                    )
                +" - "
                +Date.changeDateStringFormat(holder.voucher.getDateEnd()
                    , "yyyy-MM-dd HH:mm:ss.SSS"
                    , "dd-MM-yyyy"
                    )
                ;
        holder.textviewDate.setText(str);
    
        String strValue = holder.voucher.getValue();
        // A value that is not a valid number is shown as 0; e.g. "5000" shows 5000 formatted with
        // "." and "," as separators.
        double value    = 0;
        try {
            value   = Double.parseDouble(strValue);
        } catch (NumberFormatException ignored){}
        
        str = "Rp "+ Text.convertToStringDecimal(value,".",",");
        holder.textViewValue.setText(str);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actions) actions.OnVoucherSelected(holder.voucher);
            }
        });
        // Runs after all texts and the click handler are set, so the listener sees a fully bound
        // row.
        actions.onFragmentHistoryAdapterPostBind(holder);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final TextView textviewNo;
        public final TextView textviewDate;
        public final TextView textViewValue;
        public final TextView textViewDesc;
        public final TextView textViewTerms;
        public Voucher voucher;

        public ViewHolder(@NonNull View parent) {
            super(parent);
            container           = parent;
            textviewNo          = container.findViewById(R.id.textview_id);
            textviewDate        = container.findViewById(R.id.textview_date);
            textViewValue       = container.findViewById(R.id.textview_value);
            // The note from onBindViewHolder goes into the view with id textview_name.
            textViewDesc        = container.findViewById(R.id.textview_name);
            textViewTerms       = container.findViewById(R.id.textview_terms);
        }
    }
}
