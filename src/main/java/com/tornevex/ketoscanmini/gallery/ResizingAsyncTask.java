/*
 * Resizes and recompresses each gallery item whose type is not 1 on a background thread, then
 * reports back to a listener on the UI thread. onPreExecute shows a progress dialog the user
 * cannot cancel. doInBackground first makes sure a .nomedia marker exists in the cache directory,
 * then walks the list and writes each new path back into the same model object. onPostExecute
 * closes the dialog and calls onDone. The caller's list is changed in place and handed back, so
 * the caller already holds the updated paths.
 */
package com.tornevex.ketoscanmini.gallery;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.ImageUtil;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class ResizingAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final static String TAG = "ResizingAsyncTask";

    /**
     * Shared with the caller. Items are changed in place and this same list is passed to onDone on
     * success.
     */
    ArrayList<VideoPhotoModel> videoPhotoModelArrayList;
    Context mContext;
    private ProgressDialog progressDialog;

    OnResizingDoneListener onResizingDoneListener;

    /**
     * Called on the UI thread after the dialog is dismissed. The list argument is null whenever
     * res is false.
     */
    public interface OnResizingDoneListener{

        void onDone(boolean res, ArrayList<VideoPhotoModel> videoPhotoModelArrayList);
    }

    public ResizingAsyncTask(Context context, ArrayList<VideoPhotoModel> videoPhotoModelArrayList, OnResizingDoneListener onResizingDoneListener){

        this.mContext = context;
        this.videoPhotoModelArrayList = videoPhotoModelArrayList;
        this.onResizingDoneListener = onResizingDoneListener;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        ProgressShow();
    }

    /**
     * Returns false only if the outer loop itself throws, for example because the list is null. A
     * failure on one item is logged, and that item keeps its old path.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        // 가비지 이미지가 안보이도록 처리를 하기위해서 .nomedia 작업
        try{
            String noMediaPath = mContext.getCacheDir()+"/.nomedia";
            if (!new File(noMediaPath).exists()) {
                // Opening the writer and writing an empty string just creates an empty file. If
                // this fails, the error is logged and resizing still goes ahead.
                BufferedWriter bfw = new BufferedWriter(new FileWriter(noMediaPath, true));
                bfw.write("");
                bfw.flush();
                bfw.close();
                MyLog.log(TAG, ".nomedia created");
            }else {
                MyLog.log(TAG, ".nomedia create exist ");
            }
        }catch (Exception e){
            MyLog.log(TAG, ".nomedia create Excetpion : "+e.toString());
        }

        try{
            for (int i=0; i<videoPhotoModelArrayList.size(); i++){

                try{
                    if(videoPhotoModelArrayList.get(i).getType() != 1){ // type 1 항목은 리사이징하지 않음
                        // The index suffix keeps names distinct when two items are processed in
                        // the same millisecond.
                        String fileName = new Date().getTime() + "_" + i;
                        String imgPath = ImageUtil.resizeAndCompressImageBeforeSend(mContext, videoPhotoModelArrayList.get(i).getImgPath(), fileName);
                        videoPhotoModelArrayList.get(i).setImgPath(imgPath);
                    }
                }catch (Exception e){
                    MyLog.log(TAG, "resizeAndCompressImageBeforeSend Exception :"+e.toString());
                }

            }

        }catch (Exception e){
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        ProgressDissMiss();

        // On failure the listener gets null instead of the list, so callers must check res before
        // using it.
        if(aBoolean){
            onResizingDoneListener.onDone(true, videoPhotoModelArrayList);

        }else {
            onResizingDoneListener.onDone(false, null);

        }
    }

    /**
     * Does nothing if the dialog was never created.
     */
    public void ProgressDissMiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The last two arguments make the dialog determinate and non-cancelable, so the back key
     * cannot close it while resizing runs. If an older dialog exists but is no longer showing, it
     * is replaced with a new one.
     */
    public void ProgressShow(){
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait_msg), false, false);
        }

        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.wait_msg), false, false);
        }
    }
}
