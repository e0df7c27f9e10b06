/*
 * Syncs the user's test records both ways. reqSyncCheck sends the local latest trigger time, then
 * notes which local records to send and stores the records the server returns. Records with no
 * images are uploaded at once. For each image of a record, the file goes to blob storage on a
 * worker thread, and the record goes once every image is marked changed. sendTestDataList and
 * mAllImageInfoDataList are matched by index, and each uploaded record is written back through
 * TestDataRepo.update.
 */
package com.tornevex.ketoscanmini.Backend;

import android.content.Context;
import android.os.Handler;

import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.BlobStorageHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.ImageInfoData;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncUpDownLoadTask {
    private static final String TAG = SyncUpDownLoadTask.class.getSimpleName();
    TestDataRepo mTestDataRepo;
    UserData mUserData;
    Context mContext;
    /**
     * Null until a successful sync check fills it; while null, sendLocalDataToServer does nothing.
     */
    ArrayList<TestData> sendTestDataList;
    /**
     * Holds one entry per sendTestDataList record, at the same index, tracking which of that
     * record's images are handled.
     */
    ArrayList<TestDataImageInfos> mAllImageInfoDataList;

    public SyncUpDownLoadTask(Context context) {
        mContext = context;
        mTestDataRepo = new TestDataRepo();
        // The user is read once here, so a later sign-in or sign-out is not seen by this instance.
        mUserData = UserManager.getInstance().getUserData(mContext);
        sendTestDataList = null;
    }

    /**
     * Returns quietly, sending nothing, when there is no user or user id.
     */
    public void reqSyncCheck() {
        if (mUserData == null) {
            return;
        }

        if (mUserData.getUser_id() == null) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", mUserData.getUser_id());
        String latest_trigger_time = mTestDataRepo.getLatestTriggerTime(mContext);
        params.put("latest_trigger_time", latest_trigger_time == null ? "" : latest_trigger_time);
        // Selects the sync-check operation on the shared API path.
        params.put("apiuri", "/v3.0/sync/check");
        MyLog.log(TAG, "reqSyncCheck: req params: " + params.toString());

        Call<ApiModel<List<TestData>>> call = ApiClient.instance().reqSyncCheck(params);
        call.enqueue(new Callback<ApiModel<List<TestData>>>() {
            @Override
            public void onResponse(Call<ApiModel<List<TestData>>> call, Response<ApiModel<List<TestData>>> response) {
                // A response with no parsed body, such as an HTTP error, is dropped without a log
                // entry.
                if (response.body() != null) {
                    if (response.body().success) {
                        if (response.body().latest_trigger_time == null
                                || response.body().latest_trigger_time.trim().length() == 0) {
                            // A missing or blank server time is replaced with a fixed early time,
                            // so the local query below never gets an empty string.
                            response.body().latest_trigger_time = "2000-01-01 00:00:00";
                        }

                        // The local query runs before the server's records are inserted, so the
                        // list it returns cannot hold those just-downloaded records.
                        sendTestDataList = mTestDataRepo.getTestDataList(mContext, response.body().latest_trigger_time);
                        // The upload step runs on both branches: saveServerDataToLocal calls it
                        // after inserting.
                        if (response.body().data != null) {
                            saveServerDataToLocal(response.body().data);
                        }
                        else {
                            sendLocalDataToServer();
                        }
                    } else {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + response.body().error);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<List<TestData>>> call, Throwable t) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + t.getMessage());
            }
        });
    }

    /**
     * Each server record has its weight unit converted with TextUtil.num_to_alcounit before
     * insertion. A null list skips straight to the upload.
     */
    public void saveServerDataToLocal(List<TestData> dataList) {

        if (dataList != null) {
            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).setWeight_unit(TextUtil.num_to_alcounit(dataList.get(i).getWeight_unit()));
                mTestDataRepo.insert(dataList.get(i));
            }
        }

        sendLocalDataToServer();
    }

    private void sendLocalDataToServer() {
        if (sendTestDataList != null) {

            MyLog.log(TAG, "saveServerDataToLocal : sendTestDataList upload:" + sendTestDataList.toString());

            // fill all of image imagInfoData
            {
                // Rebuilt on every call. A record with no images keeps a null list, which
                // isAllImgChanged treats as finished.
                mAllImageInfoDataList = new ArrayList<>();
                for (int i = 0; i < sendTestDataList.size(); i++) {
                    ArrayList<UrlData> testDataImageUrlArrayList = sendTestDataList.get(i).getImage_url();
                    TestDataImageInfos testDataImageInfos = new TestDataImageInfos();
                    if(testDataImageUrlArrayList != null && testDataImageUrlArrayList.size() >  0) {
                        ArrayList<ImageInfoData> imageInfoDataArrayList = new ArrayList<>();
                        for (int j = 0; j < testDataImageUrlArrayList.size(); j++) {
                            ImageInfoData imageInfoData = new ImageInfoData();
                            imageInfoData.setUri(testDataImageUrlArrayList.get(j).getUrl());
                            // False means this image has not yet been uploaded or given up on.
                            imageInfoData.setChanged(false);
                            imageInfoDataArrayList.add(imageInfoData);
                        }
                        testDataImageInfos.setImageInfoDataArrayList(imageInfoDataArrayList);
                    }
                    mAllImageInfoDataList.add(testDataImageInfos);
                }
                MyLog.log(TAG, "mAllImageInfoDataList : " + mAllImageInfoDataList.toString());
            }

            // upload all of image and data
            for (int i = 0; i < sendTestDataList.size(); i++) {
                if (sendTestDataList.get(i).getImage_url() == null) {
                    reqSyncUpload(sendTestDataList.get(i));
                } else if (sendTestDataList.get(i).getImage_url().size() == 0) {
                    reqSyncUpload(sendTestDataList.get(i));
                } else {
                    for (int j = 0; j < sendTestDataList.get(i).getImage_url().size(); j++) {
                        // Each image upload finishes on its own, and whichever marks the last
                        // image changed sends the record.
                        localImageUpload(i, j);
                    }
                }
            }
        }
    }

    /**
     * Derives the stored name from the file's extension, for example "/pics/a.jpg" gives furl
     * ending "a.jpg", fn ["a", "jpg"], type "jpg" and fileName "k" plus the current milliseconds
     * plus ".jpg". A name with no dot uses the whole name as the type.
     */
    private void localImageUpload(int testDataIndex, int imageInfoDataIndex) {
        try {
            String imgUri = mAllImageInfoDataList.get(testDataIndex).getImageInfoDataArrayList().get(imageInfoDataIndex).getUri();
            String[] furl = imgUri.split("/");
            String[] fn = furl[furl.length - 1].split("\\.");

            String type = fn[fn.length - 1];
            String fileName = "k" + ((new Date()).getTime()) + "." + type;
            MyLog.log(TAG, "saveEventComment: fileName: " + fileName);

            File file = null;
            try {
                file = new File(imgUri);
                MyLog.log(TAG, "saveEventComment  length: " + Long.toString(file.length()));
            } catch (Exception e) {
                mAllImageInfoDataList.get(testDataIndex).getImageInfoDataArrayList().get(imageInfoDataIndex).setChanged(true);
                MyLog.log(TAG, "saveEventComment file exception: " + e.toString());
            }

            // file is null only when the File constructor threw above; that image is already
            // marked changed, so the record may be sent now.
            if (file == null) {
                if (isAllImgChanged(testDataIndex)) {
                    reqSyncUpload(sendTestDataList.get(testDataIndex));
                }
            } else {
                // Opening a missing or unreadable file throws here and lands in the outer catch
                // below.
                InputStream is = new FileInputStream(file);
                int length = is.available();

                // Created on the calling thread, so the result is posted back there and the lists
                // are changed from that thread rather than from the worker.
                final Handler handler = new Handler();

                new Thread(() -> {
                    try {
                        // The returned URL is only logged; the record stores the relative
                        // "user_id/fileName" path set below.
                        String imgUrl = BlobStorageHelper.UploadImage("comment", is, length, mUserData.getUser_id(), fileName);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.log(TAG, "saveEventComment localImageUpload: " + imgUrl);
                                mAllImageInfoDataList.get(testDataIndex).getImageInfoDataArrayList().get(imageInfoDataIndex).setChanged(true);
                                // reqSyncUpload later turns this relative path into a full CDN
                                // address.
                                sendTestDataList.get(testDataIndex).getImage_url().get(imageInfoDataIndex).setUrl(mUserData.getUser_id() + "/" + fileName);
                                if (isAllImgChanged(testDataIndex)) {
                                    reqSyncUpload(sendTestDataList.get(testDataIndex));
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failed upload leaves the image unchanged, so this record is not sent
                        // during this sync.
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                    } finally {
                        try {
                            // The stream is closed on the worker thread whether or not the upload
                            // succeeded.
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // An image that cannot be read, such as a file deleted since, counts as done like one
            // whose File cannot be built, so the record can still be uploaded without it.
            mAllImageInfoDataList.get(testDataIndex).getImageInfoDataArrayList().get(imageInfoDataIndex).setChanged(true);
            if (isAllImgChanged(testDataIndex)) {
                reqSyncUpload(sendTestDataList.get(testDataIndex));
            }
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
        }
    }

    /**
     * Returns true when the record has no image list or every image in it is marked changed.
     */
    private boolean isAllImgChanged(int pos) {
        ArrayList<ImageInfoData> imageInfoDataArrayList = mAllImageInfoDataList.get(pos).getImageInfoDataArrayList();
        if (imageInfoDataArrayList != null) {
            for (int i = 0; i < imageInfoDataArrayList.size(); i++) {
                if (!imageInfoDataArrayList.get(i).isChanged()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The same TestData object is sent and then updated in place with the server's trigger id and
     * the final image URLs, then saved locally.
     */
    private void reqSyncUpload(TestData testDataOri) {

        MyLog.log(TAG, "saveServerDataToLocal : testDataOri upload:" + testDataOri.toString());
        testDataOri.setApiuri("/v3.0/sync/upload");

        Call<ApiModel<TestData>> call = ApiClient.instance().reqSyncUpload(testDataOri);
        call.enqueue(new Callback<ApiModel<TestData>>() {

            @Override
            public void onResponse(Call<ApiModel<TestData>> call, Response<ApiModel<TestData>> response) {
                if (response.body() != null) {
                    if (response.body().success) {
                        // Uses the response data without a null check, so a successful response
                        // must carry data.
                        testDataOri.setTrigger_id(response.body().data.getTrigger_id());

                        if (testDataOri.getImage_url() != null) {
                            ArrayList<UrlData> imageUrlData = new ArrayList<>();
                            for (int i = 0; i < testDataOri.getImage_url().size(); i++) {
                                if (testDataOri.getImage_url().get(i).getUrl() != null) {
                                    if (!testDataOri.getImage_url().get(i).getUrl().contains("https://")) {
                                        if (!testDataOri.getImage_url().get(i).getUrl().startsWith("/")) {
                                            String url = "https://cdn-endpoint.example/comment/" + testDataOri.getImage_url().get(i).getUrl();
                                            UrlData urlData = new UrlData();
                                            urlData.setUrl(url);
                                            imageUrlData.add(urlData);
                                        }
                                    } else {
                                        // Already a full address: kept as it is.
                                        imageUrlData.add(testDataOri.getImage_url().get(i));
                                    }
                                }
                            }
                            testDataOri.setImage_url(imageUrlData);
                            MyLog.log(TAG, "testDataOri imageUrl: " + imageUrlData.toString());
                        }

                        // Writes the updated record, with trigger id and rebuilt URLs, back to the
                        // local store.
                        mTestDataRepo.update(testDataOri);
                    } else {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + response.body().error);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<TestData>> call, Throwable t) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + t.getMessage());
            }
        });
    }

    /**
     * Wraps one record's image states so that a record with no images can still take a slot in
     * mAllImageInfoDataList.
     */
    public class TestDataImageInfos {
        private ArrayList<ImageInfoData> imageInfoDataArrayList;

        public ArrayList<ImageInfoData> getImageInfoDataArrayList() {
            return imageInfoDataArrayList;
        }

        public void setImageInfoDataArrayList(ArrayList<ImageInfoData> imageInfoDataArrayList) {
            this.imageInfoDataArrayList = imageInfoDataArrayList;
        }
    }
}
