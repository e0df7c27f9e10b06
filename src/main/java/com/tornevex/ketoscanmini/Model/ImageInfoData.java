package com.tornevex.ketoscanmini.Model;

import java.io.Serializable;

/**
 * One photo slot of a record: uri is null for an empty slot, changed marks a photo not yet uploaded.
 */
public class ImageInfoData implements Serializable {

    String uri;
    boolean changed;

    @Override
    public String toString() {
        return "ImageInfoData{uri='" + uri + "', changed=" + changed + "}";
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
