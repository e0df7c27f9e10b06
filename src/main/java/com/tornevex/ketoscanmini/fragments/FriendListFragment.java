/*
 * Shows the user's friend list fetched from the server, with a search box that filters it as the
 * user types. mOriginalArrayList holds the full server result; mSearchResultArrayList, which the
 * adapter displays, holds the current subset. The adapter keeps a reference to that list object,
 * so both lists are only cleared and refilled, never reassigned. initRecyclerView prepares the
 * lists and adapter and starts the request, and the asynchronous response fills both lists. The
 * host must be FriendActivity, whose progress indicator wraps the request.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Activity.FriendActivity;
import com.tornevex.ketoscanmini.Adapter.FriendListFragmentAdapter;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FriendData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.SoundSearcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendListFragment extends BaseFragment {

    private static final String TAG = "FriendListFragment";
    /**
     * Set by getInstance and never reset in this class, so the same instance is returned every
     * time after the first call.
     */
    private static FriendListFragment mFragment;
    Context mContext;
    FriendActivity mActivity;


    RecyclerView recycler_view;
    EditText et_email;
    ImageView iv_search;
    TextView tv_tab_info_title;

    ArrayList<FriendData> mArrayList;
    /**
     * Full server result. Every filter pass reads from this list and never changes it.
     */
    public ArrayList<FriendData> mOriginalArrayList;
    /**
     * The list the adapter displays. filter and the response callback refill it in place.
     */
    ArrayList<FriendData> mSearchResultArrayList;
    FriendListFragmentAdapter mAdapter;
    boolean isSearchActive = false;
    String mUserId;

    private void setFindViews(View view) {
        et_email = view.findViewById(R.id.et_email);
        iv_search = view.findViewById(R.id.iv_search);
        tv_tab_info_title = view.findViewById(R.id.tv_tab_info_title);
        recycler_view = view.findViewById(R.id.recycler_view);
    }

    public FriendListFragment() {
        // Required empty public constructor
    }

    public static FriendListFragment getInstance() {
        if (mFragment == null) mFragment = new FriendListFragment();

        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_friend_list_re, container, false);
        // Both fields point at the same host. A host other than FriendActivity throws
        // ClassCastException here.
        mActivity = (FriendActivity) (mContext = getActivity());
        setFindViews(view);
        // The user id must be read before initRecyclerView, because the request it starts sends
        // mUserId.
        mUserId = UserManager.getInstance().getUserData(mContext).getUser_id();
        initRecyclerView();


        // Each keystroke reruns filter over the whole original list, so deleting characters widens
        // the results again.
        et_email.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;

    }

    private void filter(String charText) {
        if (mSearchResultArrayList == null) mSearchResultArrayList = new ArrayList<>();
        mSearchResultArrayList.clear();
        if (charText.length() == 0) {
            mSearchResultArrayList.addAll(mOriginalArrayList);
            mAdapter.notifyDataSetChanged();
            iv_search.setVisibility(View.VISIBLE);
        } else {
            iv_search.setVisibility(View.GONE);
            for (int i = 0; i < mOriginalArrayList.size(); i++) {
                try {
                    // A friend with a null nickname or email throws here. The catch below logs it
                    // and skips only that friend.
                    String Nick_text = mOriginalArrayList.get(i).getNickname().toLowerCase();
                    String email_text = mOriginalArrayList.get(i).getEmail().toLowerCase();
                    // Lowercasing an already lowercased string changes nothing, so repeating this
                    // for each item gives the same query.
                    charText = charText.toLowerCase(Locale.getDefault());
                    if (SoundSearcher.matchString(mOriginalArrayList.get(i).getNickname(), charText)
                            || Nick_text.contains(charText) || email_text.contains(charText)) {
                        MyLog.log(TAG, "filter:charText: " + charText);
                        mSearchResultArrayList.add(mOriginalArrayList.get(i));
                    }
                    // The adapter is notified after each item, so friends matched before a later
                    // exception are still shown.
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                }
            }
        }

    }

    /**
     * The request is enqueued before mAdapter exists. The Retrofit callback arrives later on the
     * main thread, after this method has set the adapter.
     */
    private void initRecyclerView() {
        if (mSearchResultArrayList == null) mSearchResultArrayList = new ArrayList<>();
        if (mOriginalArrayList == null) mOriginalArrayList = new ArrayList<>();
        // The cached instance can hold data from an earlier view, so both lists are emptied before
        // the new fetch.
        mSearchResultArrayList.clear();
        mOriginalArrayList.clear();
        reqFriendList();
        mAdapter = new FriendListFragmentAdapter(mContext, mSearchResultArrayList);
        recycler_view.setLayoutManager(new LinearLayoutManager(mContext));
        recycler_view.setAdapter(mAdapter);
    }

    //친구 리스트를 요청함
    public void reqFriendList() {
        // Progress is shown here and dismissed in both callbacks, whatever the outcome.
        mActivity.ProgressShow();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("user_id", mUserId);
        hashMap.put("apiuri", "/v2.0/friend/list");
        MyLog.log(TAG, "reqFriendList:hashMap: " + hashMap.toString());
        ApiClient.instance().reqFriendList(hashMap).enqueue(new Callback<ApiModel<List<FriendData>>>() {
            @Override
            public void onResponse(Call<ApiModel<List<FriendData>>> call, Response<ApiModel<List<FriendData>>> response) {
                // A null body or success false leaves both lists as they were and only dismisses
                // progress.
                if (response.body() != null && response.body().success) {
                    // A successful response replaces the full list and resets the shown list to
                    // all friends, even if the search box still holds text.
                    mSearchResultArrayList.clear();
                    mOriginalArrayList.clear();
                    mOriginalArrayList.addAll(response.body().data);
                    mSearchResultArrayList.addAll(mOriginalArrayList);
                    mAdapter.notifyDataSetChanged();
                    MyLog.log(TAG, "reqFriendList: " + mOriginalArrayList.toString());
                }
                mActivity.ProgressDissMiss();
            }

            @Override
            public void onFailure(Call<ApiModel<List<FriendData>>> call, Throwable t) {
                mActivity.ProgressDissMiss();
            }
        });
    }

    /**
     * Appends five fixed sample friends to the full list. The adapter is not notified.
     */
    private void tempAddData() {
        FriendData friend_data1 = new FriendData("홍길동", null,
                "level 1", "뿜뿜", "01", "test0@mail.example", null);
        FriendData friend_data2 = new FriendData("김남길", null,
                "level 1", "뿜뿜", "01", "test1@mail.example", null);
        FriendData friend_data3 = new FriendData("홍명보", null,
                "level 1", "뿜뿜", "01", "test2@mail.example", null);
        FriendData friend_data4 = new FriendData("손흥민", null,
                "level 1", "뿜뿜", "01", "test3@mail.example", null);
        FriendData friend_data5 = new FriendData("기성용", null,
                "level 1", "뿜뿜", "01", "test4@mail.example", null);
        mOriginalArrayList.add(friend_data1);
        mOriginalArrayList.add(friend_data2);
        mOriginalArrayList.add(friend_data3);
        mOriginalArrayList.add(friend_data4);
        mOriginalArrayList.add(friend_data5);
    }

}
