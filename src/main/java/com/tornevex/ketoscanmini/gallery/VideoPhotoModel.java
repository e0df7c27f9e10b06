package com.tornevex.ketoscanmini.gallery;

import java.io.Serializable;

/**
 * One picked media item: its file path and its type (1 is not resized).
 */
public class VideoPhotoModel implements Serializable {

    String imgPath;
    int type;

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getType() {
        return type;
    }
}
