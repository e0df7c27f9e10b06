/*
 * Finds a single user by email. A text watcher switches the search icon to purple and sets
 * isSearchActive while the trimmed input is non-empty. Tapping the icon while active runs
 * initRecyclerView. That sends the trimmed email to the friend search API and binds a new
 * FriendSearchActivityAdapter over mSearchResultList. The response replaces the list with at most
 * one result and notifies the adapter. No data, success false or a network failure shows the same
 * no-result toast.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Adapter.FriendSearchActivityAdapter;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FriendSearchData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendSearchActivity extends BaseActivity {

    private static final String TAG = "FriendSearchActivity";

    private Context mContext;


    private ImageView iv_search;
    private EditText et_email;


    RecyclerView recycler_view;

    FriendSearchActivityAdapter mAdapter;
    /**
     * Created on the first search and reused after that; each successful response clears it first,
     * so it holds zero or one entry.
     */
    ArrayList<FriendSearchData> mSearchResultList;

    /**
     * Set by the text watcher and checked by the search icon's click listener, so blank or
     * whitespace-only input sends no request.
     */
    boolean isSearchActive = false;
    String mUserId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search_re);
        mContext = this;

        setFindViews();
        initTopNaviBasic(true, true,true, getString(R.string.friend));
        // The user id is read once and sent with every search.
        mUserId = UserManager.getInstance().getUserData(mContext).getUser_id();

        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Whitespace-only text trims to length 0, so the grey icon and inactive state
                // remain.
                if (et_email.getText().toString().trim().length() > 0) {
                    iv_search.setImageResource(R.drawable.search_purple);
                    isSearchActive = true;
                } else {
                    iv_search.setImageResource(R.drawable.search);
                    isSearchActive = false;
                }
            }
        });
        onClickEvents();
    }


    public void onClickEvents() {
        iv_search.setOnClickListener(view -> {
            if(isSearchActive){
                initRecyclerView();
            }
        });
    }

    private void initRecyclerView(){
        if(mSearchResultList == null){
            mSearchResultList = new ArrayList<>();
        }

        // The request is only enqueued here. Retrofit delivers the callback later on the main
        // thread, after the lines below have set mAdapter, which that callback notifies.
        reqFriendSearch(et_email.getText().toString().trim());

        // Each search builds a new adapter over the same list object, so the response's changes to
        // the list show through it.
        mAdapter = new FriendSearchActivityAdapter(mContext,mSearchResultList);
        recycler_view.setLayoutManager(new LinearLayoutManager(mContext));
        recycler_view.setAdapter(mAdapter);
    }

    private void reqFriendSearch(String _f_email) {
        ProgressShow();

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("user_id", mUserId);
        hashMap.put("f_email", _f_email);
        hashMap.put("apiuri", "/v2.0/friend/search");

        MyLog.log(TAG, "reqFriendSearch:hashMap: " + hashMap.toString());

        ApiClient.instance().reqFriendSearch(hashMap)
                .enqueue(new Callback<ApiModel<FriendSearchData>>() {
                    @Override
                    public void onResponse(Call<ApiModel<FriendSearchData>> call, Response<ApiModel<FriendSearchData>> response) {
                        // Progress is dismissed first; a null body then shows neither results nor
                        // a toast.
                        ProgressDissMiss();
                        if (response.body() != null) {
                            if (response.body().success) {
                                mSearchResultList.clear();
                                // When success is true but data is null, the list ends up empty
                                // and the check below shows the no-result toast.
                                if (response.body().data != null) mSearchResultList.add(response.body().data);

                                mAdapter.notifyDataSetChanged();

                                MyLog.log(TAG,"reqFriendSearch: "+mSearchResultList.toString());

                                if(response.body().data == null){
                                    Toast.makeText(mContext, R.string.friend_no_search_result_msg, Toast.LENGTH_SHORT).show();
                                }

                            }else{
                                // A reply with success false keeps the previous results in the
                                // list and only shows the toast.
                                Toast.makeText(mContext, R.string.friend_no_search_result_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiModel<FriendSearchData>> call, Throwable t) {
                        // A network failure also leaves the earlier results in place.
                        Toast.makeText(mContext, R.string.friend_no_search_result_msg, Toast.LENGTH_SHORT).show();
                        ProgressDissMiss();
                    }
                });

    }

    private void setFindViews() {
        et_email = findViewById(R.id.et_email);
        iv_search = findViewById(R.id.iv_search);
        recycler_view = findViewById(R.id.recycler_view);
    }

}
