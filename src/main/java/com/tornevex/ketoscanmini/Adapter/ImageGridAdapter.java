/*
 * Runs a grid of photo slots, each either empty with a camera placeholder or holding a picked
 * image path shown with a clear button. Tapping a slot once CAMERA permission is granted opens
 * TedImagePicker. The chosen image replaces the tapped slot if it is filled, or goes into the
 * first empty slot otherwise, so pictures pack from the front. Clearing a slot asks for
 * confirmation, removes it and appends a new empty entry, keeping the slot count fixed. The list
 * is shared with the caller and edited in place, and every change redraws the whole grid with
 * notifyDataSetChanged.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.ketoscanmini.Model.ImageInfoData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.gallery.OnItemClickListener;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.ImageUtil;
import com.tornevex.ketoscanmini.util.MyLog;

import gun0912.tedimagepicker.builder.TedImagePicker;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {

    ArrayList<ImageInfoData> mArrayList;
    /**
     * Taken from the parent in onCreateViewHolder; the size math, dialogs, picker and permission
     * checks all read it, so none of them work before the first holder exists.
     */
    Context mContext;
    OnImageChangedListener onImageChangedListener;
    private final static int PICK_FROM_ALBUM = 1;

    public void setItemClickListener(OnItemClickListener listener) {
        MyLog.d("onitemclicklistener");
    }

    public interface OnImageChangedListener {
        void onImageChanged();
    }
    public void setOnImageChangedListener(OnImageChangedListener onImageChangedListener) {
        this.onImageChangedListener = onImageChangedListener;
    }

    public ImageGridAdapter(ArrayList<ImageInfoData> mArrayList) {
        this.mArrayList = mArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_addview_photo, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 사진 사이즈 동적 변경
        final int cellWidth = (BaseApplication.DEVICE_WIDTH-BaseApplication.getPxFromDp(mContext, 50)- BaseApplication.getPxFromDp(mContext, 24))/2;
        holder.iv_photo.getLayoutParams().width = cellWidth;
        // Height copies the width, so every cell is square.
        holder.iv_photo.getLayoutParams().height = holder.iv_photo.getLayoutParams().width;

        // 기본 이미지 설정 및 삭제버튼 가시화
        if(mArrayList.get(position).getUri() != null){
            holder.rl_btn_clear.setVisibility(View.VISIBLE);
            holder.iv_photo.setVisibility(View.VISIBLE);
            ImageUtil.showGlideUriImg(holder.iv_photo, mArrayList.get(position).getUri(), true, 0);
            // A filled slot drops the camera-box background so only the photo shows.
            holder.rl_photo_box_1.setBackground(null);
        }
        else{
            holder.rl_photo_box_1.setBackgroundResource(R.drawable.bg_camera_box);
            holder.rl_btn_clear.setVisibility(View.GONE);
            holder.iv_photo.setVisibility(View.GONE);
        }

        // 삭제 버튼 클릭 이벤트
        holder.rl_btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.showDialog(mContext, null, mContext.getString(R.string.msg_delete_image), mContext.getString(R.string.confirm), mContext.getString(R.string.cancel), new BaseApplication.DialogButtonClickListener() {
                    @Override
                    public void callback(DialogInterface dialog, boolean isPositive) {
                        if(isPositive){
                            // position is the value captured when this row was bound. Example:
                            // with [A, B, C, empty], clearing B gives [A, C, empty], then [A, C,
                            // empty, empty] after the add below.
                            mArrayList.remove(position);

                            ImageInfoData imageInfoData = new ImageInfoData();
                            // The replacement entry has no uri, so it draws as an empty slot;
                            // cleared entries are flagged unchanged, while picked ones are flagged
                            // changed.
                            imageInfoData.setChanged(false);
                            mArrayList.add(imageInfoData);

                            notifyDataSetChanged();
                        }
                    }
                });


            }
        });

        // 이미지 등록 클릭 이벤트
        holder.containerView.setOnClickListener(new View.OnClickListener() { // image click
            @Override
            public void onClick(View v) {

                // The picker opens only when CAMERA permission is already granted. Otherwise
                // checkPermissionCamera asks for it, and a later tap opens the picker.
                if (isPermission(Manifest.permission.CAMERA)) {
                    // A filled slot keeps its own index, so picking replaces that photo.
                    int resultPosition = position;
                    if(mArrayList.get(position).getUri() == null){
                        // For an empty slot, the first empty index is used instead. Example: with
                        // [A, empty, empty], a tap on index 2 stores the picture at index 1.
                        for (int i = 0; i < mArrayList.size(); i++) {
                            if (mArrayList.get(i).getUri() == null) {
                                resultPosition = i;
                                break;
                            }
                        }
                    }
                    MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] resultPosition : "+resultPosition);
                    try {
                        // Copied to an effectively final local so the picker callback can capture
                        // it.
                        int finalResultPosition = resultPosition;
                        TedImagePicker.with(mContext)
                                .start(new OnSelectedListener() {
                                    @Override
                                    public void onSelected(Uri uri) {
                                        MyLog.d("local uri:  "+uri+" uri path: "+uri.getPath());
                                        String realPath;
                                        // A file: uri already carries the filesystem path, while
                                        // any other uri, such as content:, is resolved through
                                        // MediaStore.
                                        if(uri.toString().startsWith("file:")){
                                            realPath = uri.getPath();

                                        }
                                        else{
                                            realPath = getRealPathFromUri(mContext, uri);
                                        }
                                        if (realPath != null){
                                            ImageInfoData imageInfoData = new ImageInfoData();
                                            imageInfoData.setChanged(true);
                                            imageInfoData.setUri(realPath);
                                            mArrayList.set(finalResultPosition, imageInfoData);

                                            notifyDataSetChanged();
                                        }else{
                                            Toast.makeText(mContext, mContext.getString(R.string.not_found_img_path), Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });
                    } catch (Exception e) {
                        MyLog.e(e.toString());
                    }
                } else {
                    checkPermissionCamera();
                }
            }

        });


    }

    /**
     * Queries the MediaStore DATA column for the uri and returns the first row's value. Any
     * exception, including a null cursor, a missing column or an empty result, yields null, and
     * the cursor is closed whenever one was opened.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {


        }

        // On denial, offers a dialog whose positive button opens the app's system settings page.
        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            String message = mContext.getString(R.string.msg_denied_permission_extra);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(mContext.getString(R.string.label_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cast requires the grid's context to be an AppCompatActivity.
                            BaseApplication.startInstalledAppDetailsActivity((AppCompatActivity) mContext);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    /**
     * Returns true only when the permission is already granted; it never requests it.
     */
    private boolean isPermission(String permission) {
        MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] permission : "+permission+" "+ActivityCompat.checkSelfPermission(mContext, permission));
        if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] return false");
            return false;
        }
        MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] return true");
        return true;
    }

    private void checkPermissionCamera() {
        MyLog.e("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] checkPermissionCamera");
        // Starts TedPermission's request for CAMERA, and the listener above handles the outcome.
        TedPermission.create().setPermissionListener(permissionListener).setPermissions(Manifest.permission.CAMERA).check();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public View containerView;
        public ImageView iv_photo;
        public RelativeLayout rl_photo_box_1, rl_btn_clear;


        public ViewHolder(@NonNull View containerView) {
            super(containerView);
            this.containerView = containerView;
            rl_photo_box_1 = containerView.findViewById(R.id.rl_photo_box_1);
            iv_photo = containerView.findViewById(R.id.iv_photo);
            rl_btn_clear = containerView.findViewById(R.id.rl_btn_clear);
        }

    }
}
