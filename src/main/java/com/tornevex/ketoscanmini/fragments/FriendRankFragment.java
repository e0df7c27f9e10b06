/*
 * Shows a ranking of the user's friends, fetched from the server and displayed inside
 * FriendActivity. One list, mArrayList, is handed to the adapter and is then only cleared and
 * refilled by the request callbacks. The host's progress indicator is shown before the request and
 * dismissed on every callback path. getInstance returns a cached static instance, which onDestroy
 * releases.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Activity.FriendActivity;
import com.tornevex.ketoscanmini.Adapter.FriendRankFragmentAdapter;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FriendData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendRankFragment extends BaseFragment{

   private static final String TAG = "FriendRankFragment";
    private static FriendRankFragment mFragment;
    Context mContext;
    FriendActivity mActivity;
    String mUserId;
    RecyclerView recycler_view;
    TextView tv_tab_info_title;

    /**
     * Created once per instance and kept across view recreations. The adapter wraps this same
     * object, so it is refilled in place rather than reassigned.
     */
    ArrayList<FriendData> mArrayList;
    FriendRankFragmentAdapter mAdapter;

    private void setFindViews(View view) {
        tv_tab_info_title = view.findViewById(R.id.tv_tab_info_title);
        recycler_view = view.findViewById(R.id.recycler_view);
    }

    public FriendRankFragment() {
        // Required empty public constructor
    }


    /**
     * One cached instance is reused until it is destroyed, so mArrayList survives across view
     * recreations. FriendActivity keeps its own reference for the tab switches.
     */
    public static FriendRankFragment getInstance() {
        if (mFragment == null) mFragment = new FriendRankFragment();

        return mFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_friend_rank_re, container, false);
        mActivity = (FriendActivity)(mContext = getActivity());
        setFindViews(view);
        mUserId = UserManager.getInstance().getUserData(mContext).getUser_id();
        initRecyclerView();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache lets go of a destroyed instance, so it keeps no closed screen, its context or
        // its views alive.
        if (mFragment == this) mFragment = null;
    }

    private void initRecyclerView(){
        // The list is not cleared here, so a previous ranking stays visible until the new response
        // replaces it.
        if (mArrayList == null) mArrayList = new ArrayList<>();
        reqFriendRankList();
        mAdapter = new FriendRankFragmentAdapter(mContext, mArrayList);
        recycler_view.setLayoutManager(new LinearLayoutManager(mContext));
        recycler_view.setAdapter(mAdapter);
    }

    //친구 랭킹 리스트를 가져옴
    public void reqFriendRankList() {
        // Every callback path below dismisses this indicator.
        mActivity.ProgressShow();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("user_id", mUserId);
        hashMap.put("apiuri", "/v2.0/friend/rank");
        MyLog.log(TAG, "reqFriendRankList:hashMap: " + hashMap.toString());
        ApiClient.instance().reqFriendRankList(hashMap).enqueue(new Callback<ApiModel<List<FriendData>>>() {
            @Override
            public void onResponse(Call<ApiModel<List<FriendData>>> call, Response<ApiModel<List<FriendData>>> response) {
                // A null body only dismisses progress, and the current list stays as it was.
                if (response.body() != null){
                    if (response.body().success) {
                        // On success, the server order replaces the whole list.
                        mArrayList.clear();
                        mArrayList.addAll(response.body().data);
                        mAdapter.notifyDataSetChanged();
                        MyLog.log(TAG, "reqFriendRankList: " + mArrayList.toString());
                        mActivity.ProgressDissMiss();
                    }else {
                        // "No friend data" is an expected empty result, not shown as an error
                        if (response.body().error == null || !response.body().error.contains("No friend data user_id"))
                            Toast.makeText(mContext, response.body().error, Toast.LENGTH_SHORT).show();
                        // Any unsuccessful result empties the list, even when the no-friend
                        // message suppressed the toast.
                        mArrayList.clear();
                        mAdapter.notifyDataSetChanged();
                        mActivity.ProgressDissMiss();
                    }
                } else {
                    mActivity.ProgressDissMiss();
                }
            }

            @Override
            public void onFailure(Call<ApiModel<List<FriendData>>> call, Throwable t) {
                // Applies the same no-friend filter to the failure's message. A Throwable with no
                // message still gets a toast, and the list is then emptied as in the error case.
                if (t.getMessage() == null || !t.getMessage().contains("No friend data user_id"))
                    Toast.makeText(mContext, t.getMessage(), Toast.LENGTH_SHORT).show();
                mArrayList.clear();
                mAdapter.notifyDataSetChanged();
                mActivity.ProgressDissMiss();
            }
        });
    }
}
