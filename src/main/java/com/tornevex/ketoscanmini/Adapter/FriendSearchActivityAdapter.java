/*
 * Shows friend-search results as rows of avatar, nickname and email, each with an add button that
 * sends a friend invite for that row's email. When a row's view holder is created, the adapter
 * captures the hosting FriendSearchActivity and the signed-in user's id, and reqFriendInvite reads
 * both later. Every tappable row has a created holder, so both are set before any invite is sent.
 * The request runs asynchronously through ApiClient, with the activity's progress indicator shown
 * until a reply or failure arrives. A successful invite drops that row from the shared list, and
 * known error texts open a dialog instead.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Activity.FriendSearchActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FriendSearchData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.ImageUtil;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendSearchActivityAdapter extends RecyclerView.Adapter<FriendSearchActivityAdapter.ViewHolder>{
    /**
     * Set in onCreateViewHolder, not in the constructor, and used to show and hide the progress
     * indicator around each invite.
     */
    FriendSearchActivity mActivity;
    Context mContext;
    ArrayList<FriendSearchData> mArrayList;
    /**
     * Id of the signed-in user, read on each holder creation and sent as the inviter in every
     * request.
     */
    String mUserId;

    public FriendSearchActivityAdapter(Context mContext, ArrayList<FriendSearchData> mArrayList) {
        this.mContext = mContext;
        this.mArrayList = mArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent's context replaces the one passed to the constructor and must be a
        // FriendSearchActivity, or the cast throws ClassCastException.
        mActivity = (FriendSearchActivity) (mContext = parent.getContext());
        mUserId = UserManager.getInstance().getUserData(mContext).getUser_id();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_friend_search_re, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FriendSearchData data = mArrayList.get(position);

        ImageUtil.showGlideProfileImg(holder.iv_img_profile, data.getImage_url());
        holder.tv_user_name.setText(data.getNickname());
        holder.tv_email.setText(data.getEmail());
        // The listener captures this row's data object, so the invite targets the row bound here;
        // rebinding a reused holder replaces the listener.
        holder.tv_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                reqFriendInvite(data.getEmail(), data);
            }
        });
    }

    /**
     * Builds the form fields for the invite call: the inviter id, the invitee email, and the API
     * path sent along as a field.
     */
    private void reqFriendInvite(String f_email, FriendSearchData row) {
        mActivity.ProgressShow();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", mUserId);
        hashMap.put("f_email", f_email);
        hashMap.put("apiuri", "/v2.0/friend/invite");

        MyLog.log(FriendSearchActivityAdapter.class.getSimpleName(), "reqFriendSearch:hashMap: "+hashMap.toString());
        ApiClient.instance().reqFriendInvite(hashMap).enqueue(new Callback<ApiModel<Void>>(){

            @Override
            public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                // Dismissed before the body is checked, so the indicator goes away for every
                // reply, including one with no body.
                mActivity.ProgressDissMiss();
                if(response.body() != null)
                {
                    if (response.body().success) {
                        Toast.makeText(mContext, R.string.friend_invitation_req_msg, Toast.LENGTH_SHORT).show();
                        // The invited row itself is removed (if still listed), not the position it
                        // had when tapped: another reply or a new search may have moved it.
                        mArrayList.remove(row);
                        notifyDataSetChanged();
                        MyLog.log(FriendSearchActivityAdapter.class.getSimpleName(), "reqFriendInvite: success");
                    }
                    else{
                        // Exact match on the server's text; any other error text falls through to
                        // the substring check below.
                        if("Do not invite myself".equals(response.body().error)){
                            BaseApplication.showDialog(mContext, null, mContext.getString(R.string.friend_add_do_not_invite_myself), mContext.getString(R.string.confirm), null, null);
                        }
                        // Substring match, so any error containing this phrase is shown as the
                        // friend already being added.
                        if(response.body().error.contains("invite friend failed")){
                            BaseApplication.showDialog(mContext, null, mContext.getString(R.string.friend_add_already_added_msg), mContext.getString(R.string.confirm), null, null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                // A network or conversion failure only hides the indicator; the row stays and no
                // message is shown.
                mActivity.ProgressDissMiss();
            }
        });
    }



    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView tv_btn_add;
        TextView tv_user_name;
        TextView tv_email;
        ImageView iv_img_profile;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            tv_user_name = itemView.findViewById(R.id.tv_user_name);
            tv_email = itemView.findViewById(R.id.tv_email);
            tv_btn_add = itemView.findViewById(R.id.tv_btn_add);
            iv_img_profile = itemView.findViewById(R.id.iv_img_profile);
        }
    }
}
