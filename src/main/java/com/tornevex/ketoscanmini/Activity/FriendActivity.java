/*
 * Hosts the friend screen. Two tabs swap FriendRankFragment and FriendListFragment into
 * rl_fragment_box, and mCurPage records which one is shown. On creation the screen also fetches
 * pending friend messages into mMsgQueue. checkMsq shows a dialog for the message at index 0 and
 * calls itself again after that message is removed, until the queue is empty; it then asks the
 * visible fragment to reload. Accept and refuse requests feed back into the same loop, and
 * returning from FriendSearchActivity also reloads the visible tab.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FriendMsqData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.fragments.FriendListFragment;
import com.tornevex.ketoscanmini.fragments.FriendRankFragment;
import com.tornevex.ketoscanmini.util.AppConstants;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendActivity extends BaseActivity {

    private static final String TAG = "FriendActivity";
    private Context mContext;

    FriendRankFragment mRankFragment;
    FriendListFragment mListFragment;

    private TextView tv_rank_label;
    private TextView tv_list_label;
    private TextView tv_btn_add;
    private RelativeLayout rl_fragment_box;


    /**
     * Read once in onCreate and sent as user_id in every request this activity makes.
     */
    String mUserId;

    // rightmenu
    ImageView ivRightMenu;

    /**
     * Pending messages; index 0 is the one whose dialog is on screen, so each handler removes
     * index 0 before calling checkMsq again.
     */
    ArrayList<FriendMsqData> mMsgQueue;
    /**
     * Request code for FriendSearchActivity; onActivityResult reloads the visible tab whenever
     * this code comes back.
     */
    public static final int REQ_FRIEND = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_re);
        mContext = this;
        mMsgQueue = new ArrayList<>();

        // Views must be looked up before initRankFragment and onClickEvents, which both use them.
        setFindViews();

        ivRightMenu = findViewById(R.id.ivRightMenu);
        initTopNaviRightMenu(false, ivRightMenu, R.drawable.search_purple, getString(R.string.friend));

        mRankFragment = FriendRankFragment.getInstance();
        mListFragment = FriendListFragment.getInstance();
        mUserId = UserManager.getInstance().getUserData(mContext).getUser_id();

        // Setting the rank tab first leaves mCurPage at 0 before the message request, so when the
        // queue drains the rank list is the one reloaded.
        initRankFragment();
        reqFriendMsqList();

        onClickEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 0 means the rank tab and 1 the list tab; set only by the two init methods and used to choose
     * which fragment to reload.
     */
    private int mCurPage = 0;

    public int getCurpage() {
        return mCurPage;
    }

    private void initRankFragment() {
        // replace drops whichever fragment was in the box, so tapping a tab shows exactly one of
        // the two fragments.
        getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_box, mRankFragment).commit();
        mCurPage = 0;
        changeTabMenuView(mCurPage);
    }

    private void initListFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_box, mListFragment).commit();
        mCurPage = 1;
        changeTabMenuView(mCurPage);
    }

    public void onClickEvents() {
        tv_rank_label.setOnClickListener(view -> initRankFragment());
        tv_list_label.setOnClickListener(view -> initListFragment());

        ivRightMenu.setOnClickListener(view -> {
        });

        tv_btn_add.setOnClickListener(view -> {

            startActivityForResult(new Intent(mContext, FriendSearchActivity.class), REQ_FRIEND);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode and data are not checked, so simply backing out of the search screen also
        // reloads the visible tab.
        if (requestCode == REQ_FRIEND) {
            if (mCurPage == 0) {
                mRankFragment.reqFriendRankList();
            } else {
                mListFragment.reqFriendList();
            }
        }
    }

    /**
     * Both labels are reset to tab_text first. Then the selected one turns white in the bold
     * font, and the other gets the regular one.
     */
    private void changeTabMenuView(int tab) {
        tv_rank_label.setTextColor(ContextCompat.getColor(mContext, R.color.tab_text));
        tv_list_label.setTextColor(ContextCompat.getColor(mContext, R.color.tab_text));

        // Both branches reset the top bar with the same search icon and title; only the label
        // colours and fonts differ.
        if (tab == 0) {
            initTopNaviRightMenu(false, ivRightMenu, R.drawable.search_purple, getString(R.string.friend));
            tv_rank_label.setTextColor(Color.parseColor("#ffffff"));
            BaseApplication.changeFont(mContext, tv_rank_label, AppConstants.FONT_BOLD);
            BaseApplication.changeFont(mContext, tv_list_label, AppConstants.FONT_REGULAR);
        } else {
            initTopNaviRightMenu(false, ivRightMenu, R.drawable.search_purple, getString(R.string.friend));
            tv_list_label.setTextColor(Color.parseColor("#ffffff"));
            BaseApplication.changeFont(mContext, tv_rank_label, AppConstants.FONT_REGULAR);
            BaseApplication.changeFont(mContext, tv_list_label, AppConstants.FONT_BOLD);
        }
    }

    /**
     * Asks the server for pending friend messages. A successful, non-empty list is appended to
     * mMsgQueue and starts the dialog loop. An empty list, success false or a failure only hides
     * the progress, so checkMsq's drained-queue reload does not run from here.
     */
    private void reqFriendMsqList() {
        ProgressShow();

        MyLog.log(TAG, "reqFriendMsqList:mUserId: " + mUserId);

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("user_id", mUserId);
        // The endpoint path travels in the same map as the fields; the other requests here follow
        // this pattern.
        hashMap.put("apiuri", "/v2.0/friend/msg");

        MyLog.log(TAG, "reqFriendMsqList:hashMap: " + hashMap.toString());

        ApiClient.instance().reqFriendMsqList(hashMap)
                .enqueue(new Callback<ApiModel<List<FriendMsqData>>>() {
                    @Override
                    public void onResponse(Call<ApiModel<List<FriendMsqData>>> call, Response<ApiModel<List<FriendMsqData>>> response) {
                        if (response.body() != null) {
                            if (response.body().success) {
                                if (response.body().data.size() > 0) {
                                    mMsgQueue.addAll(response.body().data);
                                    checkMsq();
                                }

                            }
                        }
                        // Runs after checkMsq, so the first dialog is already up when the progress
                        // is hidden.
                        ProgressDissMiss();
                    }

                    @Override
                    public void onFailure(Call<ApiModel<List<FriendMsqData>>> call, Throwable t) {
                        ProgressDissMiss();
                    }
                });

    }

    /**
     * Types "-1", "2" and "4" are notices (friend_name_refuse_msg, friend_name_del_msg,
     * friend_name_accept_msg) that are removed on confirm. Type "1" is a request
     * (friend_name_ask_msg) that is answered through reqFriendAccept or reqFriendRefuse. A type
     * outside these four shows no dialog and stays at index 0.
     */
    private void checkMsq() {
        if (mMsgQueue != null && mMsgQueue.size() > 0) {
            FriendMsqData data = mMsgQueue.get(0);
            String name = data.getNickname();
            String email = data.getEmail();
            String type = data.getType();

            if ("-1".equals(type)) {
                BaseApplication.showDialogNoOutsideTouch(mContext, null, name + " ( " + email + " ) " + getString(R.string.friend_name_refuse_msg),
                        getString(R.string.confirm), null, (dialog, isPositive) -> {
                            // The queue advances only on a positive answer; the dialog has no
                            // negative label.
                            if (isPositive) {
                                mMsgQueue.remove(0);
                                checkMsq();
                            }
                        });
            } else if ("1".equals(type)) {
                BaseApplication.showDialogNoOutsideTouch(mContext, null, name + " ( " + email + " ) " + getString(R.string.friend_name_ask_msg),
                        getString(R.string.friend_allow), getString(R.string.friend_refuse), (dialog, isPositive) -> {
                            if (isPositive) {
                                // The message is not removed here; reqFriendAccept or
                                // reqFriendRefuse removes index 0 once the server answers or the
                                // call fails.
                                reqFriendAccept(name, email);
                            } else {
                                reqFriendRefuse(name, email);
                            }
                        });
            } else if ("2".equals(type)) {
                // Unlike the other three types, this notice uses showDialog rather than the
                // no-outside-touch variant.
                BaseApplication.showDialog(mContext, null, name + " ( " + email + " ) " + getString(R.string.friend_name_del_msg),
                        getString(R.string.confirm), null, (dialog, isPositive) -> {
                            if (isPositive) {
                                mMsgQueue.remove(0);
                                checkMsq();
                            }
                        });
            } else if ("4".equals(type)) {
                BaseApplication.showDialogNoOutsideTouch(mContext, null, name + " ( " + email + " ) " + getString(R.string.friend_name_accept_msg),
                        getString(R.string.confirm), null, (dialog, isPositive) -> {
                            if (isPositive) {
                                mMsgQueue.remove(0);
                                checkMsq();
                            }
                        });
            }
        } else {
            // Reached when the queue is empty, for example after the last notice is confirmed;
            // only the visible tab's fragment is reloaded.
            if (mCurPage == 0) {
                mRankFragment.reqFriendRankList();
            } else {
                mListFragment.reqFriendList();
            }
        }

    }

    /**
     * Sends the refusal for _f_email. On success it shows a confirmation that advances the queue
     * when confirmed. On success false or a network failure it drops the message and moves on with
     * no dialog. A null body removes nothing, so the loop stops with that message still queued.
     */
    private void reqFriendRefuse(String _name, String _f_email) {
        ProgressShow();

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("user_id", mUserId);
        hashMap.put("f_email", _f_email);
        hashMap.put("apiuri", "/v2.0/friend/refuse");

        MyLog.log(TAG, "reqFriendRefuse:hashMap: " + hashMap.toString());

        ApiClient.instance().reqFriendRefuse(hashMap)
                .enqueue(new Callback<ApiModel<Void>>() {
                    @Override
                    public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                        if (response.body() != null) {
                            if (response.body().success) {
                                // _name and _f_email come from the captured message, so the
                                // confirmation names the same person as the request dialog.
                                BaseApplication.showDialogNoOutsideTouch(mContext, null,
                                        _name + " ( " + _f_email + " ) " + getString(R.string.friend_name_refuse_msg_mine),
                                        getString(R.string.confirm), null, (dialog, isPositive) -> {
                                            if (isPositive) {
                                                mMsgQueue.remove(0);
                                                checkMsq();
                                            }
                                        });
                            } else {
                                mMsgQueue.remove(0);
                                checkMsq();
                            }
                        }
                        ProgressDissMiss();
                    }

                    @Override
                    public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                        mMsgQueue.remove(0);
                        checkMsq();
                        ProgressDissMiss();
                    }
                });

    }

    /**
     * Sends the acceptance for _f_email and follows the same pattern as reqFriendRefuse. Success
     * shows a confirmation that advances on confirm. Success false or a failure drops index 0,
     * logs the error and continues the loop. A null body leaves the queue unchanged.
     */
    private void reqFriendAccept(String _name, String _f_email) {
        ProgressShow();

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("user_id", mUserId);
        hashMap.put("f_email", _f_email);
        hashMap.put("apiuri", "/v2.0/friend/accept");

        MyLog.log(TAG, "reqFriendAccept:hashMap: " + hashMap.toString());

        ApiClient.instance().reqFriendAccept(hashMap)
                .enqueue(new Callback<ApiModel<Void>>() {
                    @Override
                    public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                        if (response.body() != null) {
                            if (response.body().success) {
                                BaseApplication.showDialogNoOutsideTouch(mContext, null,
                                        _name + " ( " + _f_email + " ) " + getString(R.string.friend_name_allow_msg_mine),
                                        getString(R.string.confirm), null, (dialog, isPositive) -> {
                                            if (isPositive) {
                                                mMsgQueue.remove(0);
                                                checkMsq();
                                            }
                                        });
                            } else {
                                // Removal happens before checkMsq so the next message, or the tab
                                // reload, is handled at once.
                                mMsgQueue.remove(0);
                                checkMsq();
                                MyLog.log(TAG, "reqFriendAccept:Failure: " + response.body().error);
                                ProgressDissMiss();

                            }
                        }
                        ProgressDissMiss();
                    }

                    @Override
                    public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                        // A network failure still consumes the request, so one unreachable call
                        // does not block the rest of the queue.
                        mMsgQueue.remove(0);
                        checkMsq();
                        MyLog.log(TAG, "reqFriendAccept:Failure: " + t.getMessage());
                        ProgressDissMiss();
                    }
                });

    }


    /**
     * Looks up the tab labels, fragment box and add button that onClickEvents and
     * changeTabMenuView use.
     */
    private void setFindViews() {
        tv_rank_label = findViewById(R.id.tv_rank_label);
        tv_list_label = findViewById(R.id.tv_list_label);
        rl_fragment_box = findViewById(R.id.rl_fragment_box);
        tv_btn_add = findViewById(R.id.tv_btn_add);
    }

}
