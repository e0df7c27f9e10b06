/*
 * Shows a dialog that lists the countries passed in. It stores the user's pick as the selected
 * country id through SharedPreferenceHelper and reports it to the RecyclerViewClickListener given
 * at construction. The single mDialog field is shared by showSpinner, its two click handlers,
 * isShowing and dismissSpinner. Each path that closes the dialog also nulls the field, and
 * showSpinner closes any earlier dialog first, so the helper tracks at most one dialog at a time.
 */
package com.tornevex.ketoscanmini.Helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Adapter.CountryListAdapter;
import com.tornevex.ketoscanmini.Interface.RecyclerViewClickListener;
import com.tornevex.ketoscanmini.Model.CountryData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;

public class CountrySpinnerDialogViewHelper {
    Context mCotext;
    RecyclerViewClickListener onSelectedListener;
    AlertDialog mDialog;

    public CountrySpinnerDialogViewHelper(Context context, RecyclerViewClickListener onSelectedListener) {
        this.mCotext = context;
        this.onSelectedListener = onSelectedListener;
    }

    public void showSpinner(ArrayList<CountryData> arrayList) {
        // An earlier dialog still on screen is closed before its reference is dropped.
        if (mDialog != null) {
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {

            }
        }
        // The inflater comes from the application context, while the builder uses mCotext. The
        // layout is inflated with no parent because the dialog supplies the container.
        LayoutInflater li = (LayoutInflater) mCotext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.layout_country_list_spinner_dialog,
                null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mCotext);
        builder.setView(view);

        MyLog.log("CountrySpinnerDialogViewHelper", "[" + this.getClass().getName() + ":"
                + new Exception().getStackTrace()[0].getLineNumber() + "]" + "showSpinner arrayList: " + arrayList.toString());

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(mCotext));

        // Selecting no country clears the stored selection
        TextView tvSelectCountry = view.findViewById(R.id.tv_select_country);
        tvSelectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceHelper.setSelectedCountryId(mCotext, null);
                // The no-country choice reports a null view with position 0. The listener has to
                // check the view to tell this apart from picking the first country.
                onSelectedListener.onClick(null, 0);
                try {
                    mDialog.dismiss();
                    mDialog = null;
                } catch (Exception e) {
                }
            }
        });

        recyclerView.setAdapter(new CountryListAdapter(mCotext, arrayList, new RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                MyLog.log("CountrySpinnerDialogViewHelper", "[" + this.getClass().getName() + ":"
                        + new Exception().getStackTrace()[0].getLineNumber() + "]" + "showSpinner arrayList: " + arrayList.toString());

                // The id is read from arrayList at the clicked position, so the adapter's
                // positions must index this same list.
                SharedPreferenceHelper.setSelectedCountryId(mCotext, arrayList.get(position).getCountryid());
                onSelectedListener.onClick(view, position);
                try {
                    mDialog.dismiss();
                    mDialog = null;
                } catch (Exception e) {
                }
            }
        }));

        // mDialog is set before show, so the click handlers, which run later, can find it to
        // dismiss. If show throws, the error is ignored and mDialog stays set.
        mDialog = builder.create();
        try {
            mDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when no dialog was created or the last one was dismissed through this helper.
     */
    public boolean isShowing() {
        if (mDialog != null) {
            return mDialog.isShowing();
        }
        return false;
    }

    public void dismissSpinner() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
        }
    }
}
