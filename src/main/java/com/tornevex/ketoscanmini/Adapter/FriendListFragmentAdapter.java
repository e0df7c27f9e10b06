/*
 * Shows the user's friends as rows with profile image, nickname, status message, grade and date,
 * with the rank column hidden. A long press opens a confirm dialog, and confirming sends a delete
 * request with the user's id and the friend's email. On a successful reply the row is removed both
 * here and from FriendListFragment's full list, and the list is redrawn. The activity, context and
 * user id used by the request are set in onCreateViewHolder, so a delete can only run after at
 * least one row has been created, and the parent context must be a FriendActivity.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Activity.FriendActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FriendData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.fragments.FriendListFragment;
import com.tornevex.ketoscanmini.fragments.FriendRankFragment;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.ImageUtil;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendListFragmentAdapter extends RecyclerView.Adapter<FriendListFragmentAdapter.ViewHolder> {
    Context mContext;
    ArrayList<FriendData> mArrayList;

    String mUserId;
    FriendActivity mActivity;
    FriendRankFragment mRankFragment;

    public FriendListFragmentAdapter(Context context, ArrayList<FriendData> arrayList) {

        mContext = context;
        mArrayList = arrayList;
    }

    @NonNull
    @Override
    public FriendListFragmentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Replaces the constructor's context with the parent's, which the cast below requires to
        // be a FriendActivity.
        mContext = parent.getContext();
        mActivity = (FriendActivity) mContext;

        // Fetched on each holder creation; every holder overwrites the same field.
        mUserId =  UserManager.getInstance().getUserData(mContext).getUser_id();

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_friend_re, parent, false);
        return new FriendListFragmentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendListFragmentAdapter.ViewHolder holder, int position) {
        FriendData item = mArrayList.get(position);

        // This list shows dates instead of rank, so the ranking view is hidden on every bind.
        holder.tv_ranking.setVisibility(View.GONE);
        ImageUtil.showGlideProfileImg(holder.iv_img_profile, item.getImage_url());
        holder.tv_user_name.setText(item.getNickname());
        holder.tv_status_comment.setText(item.getStatemsg());
        holder.tv_level.setText(item.getGrade());
        holder.tv_date.setText(item.getTrigger_time());

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                BaseApplication.showDialog(mContext, null, item.getNickname() + " " + mContext.getString(R.string.friend_del_msg), mContext.getString(R.string.confirm), mContext.getString(R.string.cancel), new BaseApplication.DialogButtonClickListener() {
                    @Override
                    public void callback(DialogInterface dialog, boolean bPositive) {
                        // Only the positive button starts the deletion; cancelling leaves the row
                        // as it is.
                        if(bPositive){
                            reqFriendDel(item.getEmail(), position);
                        }
                    }
                });

                return true;
            }
        });
    }

    private void reqFriendDel(String f_email, int position) {
        // The progress indicator is dismissed in both callbacks, so it ends whether the call
        // succeeds, is rejected or fails.
        mActivity.ProgressShow();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", mUserId);
        hashMap.put("f_email", f_email);
        // The endpoint path travels in the same map as the two ids.
        hashMap.put("apiuri", "/v2.0/friend/del");
        MyLog.log(FriendListFragmentAdapter.class.getSimpleName(), "reqFriendDel:hashMap: " + hashMap.toString());

        ApiClient.instance().reqFriendDel(hashMap).enqueue(new Callback<ApiModel<Void>>() {
            @Override
            public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                mActivity.ProgressDissMiss();

                // A missing body or a false success flag leaves both lists unchanged and shows no
                // message.
                if(response.body() != null && response.body().success ) {
                    // Removes by the position this row was bound with, and from the fragment's
                    // full list so a filter change does not bring it back, then redraws the list.
                    FriendListFragment.getInstance().mOriginalArrayList.remove(mArrayList.remove(position));
                    notifyDataSetChanged();

                    Toast.makeText(mContext, mContext.getString(R.string.msg_delete_done), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                // Network or conversion failures only hide the progress; the row stays.
                mActivity.ProgressDissMiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    /**
     * Caches the row's child views once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView tv_ranking;
        ImageView iv_img_profile;
        TextView tv_user_name;
        TextView tv_status_comment;
        TextView tv_level;
        TextView tv_date;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            tv_ranking = itemView.findViewById(R.id.tv_ranking);
            tv_user_name = itemView.findViewById(R.id.tv_user_name);
            tv_status_comment = itemView.findViewById(R.id.tv_status_comment);
            tv_level = itemView.findViewById(R.id.tv_level);
            tv_date = itemView.findViewById(R.id.tv_date);
            iv_img_profile = itemView.findViewById(R.id.iv_img_profile);
        }
    }
}
