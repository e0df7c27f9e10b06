/*
 * Lists CountryData rows by name and highlights the row whose id matches the selected country id
 * stored in SharedPreferenceHelper. Tapping a row highlights it at once and passes the view and
 * the row position to the RecyclerViewClickListener, which setClickListener can swap at any time.
 * On every later bind the stored id, not the tap, decides the highlight, so a choice only stays
 * highlighted across rebinds once the stored id changes.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Interface.RecyclerViewClickListener;
import com.tornevex.ketoscanmini.Model.CountryData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.ViewHolder> {
    List<CountryData> mCountryList;
    private Context context;
    RecyclerViewClickListener recyclerViewClickListener;

    public CountryListAdapter(Context context, List<CountryData> countryList, RecyclerViewClickListener recyclerViewClickListener) {
        this.context = context;
        this.recyclerViewClickListener = recyclerViewClickListener;
        this.mCountryList = countryList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_country, viewGroup, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final CountryData item = mCountryList.get(position);
        String country = item.getCountryname();

        // A missing name is shown as "Unknown" rather than left blank.
        if (country == null) {
            country = "Unknown";
        }

        try {
            holder.tvAddress.setText(country);
        } catch (Exception e) {
            holder.tvAddress.setText("");
        }

        // Read on every bind, so the highlight follows whatever id is stored at that moment; a
        // null id highlights no row.
        String selectedId = SharedPreferenceHelper.getSelectedCountryId(context);
        if (selectedId != null && selectedId.equals(item.getCountryid()) == true) {
            holder.tvAddress.setTextColor(Color.parseColor("#ffffff"));
            holder.rl_list_item_container.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
        }
        else {
            // Both background and text color are reset because holders are recycled; without this,
            // a reused highlighted row would stay purple.
            holder.rl_list_item_container.setBackgroundColor(Color.TRANSPARENT);
            holder.tvAddress.setTextColor(ContextCompat.getColor(context, R.color.new_dark_purple_931bff));
        }

        holder.rl_list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap does nothing, not even the highlight.
                if (recyclerViewClickListener != null) {
                    try {
                        // Only the tapped row changes here; the previously highlighted row keeps
                        // its look until it is rebound.
                        holder.tvAddress.setTextColor(Color.parseColor("#ffffff"));
                        holder.rl_list_item_container.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                    } catch (Exception e) {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                    }
                    // position is the one captured at bind time.
                    recyclerViewClickListener.onClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCountryList.size();
    }
    /**
     * The click handler reads this field when a tap happens, so a new listener applies to rows
     * already on screen.
     */
    public void setClickListener(RecyclerViewClickListener recyclerViewClickListener) {
        this.recyclerViewClickListener = recyclerViewClickListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAddress;
        RelativeLayout rl_ment_container;
        RelativeLayout rl_list_item_container;

        public ViewHolder(@NonNull View view, int viewType) {
            super(view);
            tvAddress = view.findViewById(R.id.tvMacAddress);
            rl_list_item_container = view.findViewById(R.id.rl_list_item_container);
        }
    }
}
