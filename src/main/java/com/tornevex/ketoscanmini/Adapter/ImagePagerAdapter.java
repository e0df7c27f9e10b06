/*
 * Pages through a list of image URLs, one full-size ImageView per page with 16dp side padding, and
 * forwards any tap on an image to the supplied OnImgClickEvent. Each page's view is itself the key
 * object handed back to ViewPager.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.ImageUtil;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    Context mContext;
    ArrayList<UrlData> mArrayList;
    private LayoutInflater mInflater;
    OnImgClickEvent mOnImgClickEvent;

    public ImagePagerAdapter(Context mContext, ArrayList<UrlData> mArrayList, OnImgClickEvent onImgClickEvent){
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        this.mArrayList = mArrayList;
        this.mOnImgClickEvent = onImgClickEvent;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView img = new ImageView(mContext);
        img.setPadding(BaseApplication.getPxFromDp(mContext, 16), 0, BaseApplication.getPxFromDp(mContext, 16), 0);
        ImageUtil.showGlideUriImg(img, mArrayList.get(position).getUrl(), false, 0);
        // The view must be added before its layout params are read, since addView gives it the
        // container's default params; a view not yet added has none.
        container.addView(img);

        ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        img.setLayoutParams(layoutParams);
        img.setAdjustViewBounds(true);

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnImgClickEvent.onClick();
            }
        });

        return img;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same ImageView that instantiateItem returned as the key.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes ViewPager rebuild all pages on notifyDataSetChanged,
        // so list changes show up.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    public interface OnImgClickEvent {
        void onClick();
    }
}
