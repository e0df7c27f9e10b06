package com.tornevex.ketoscanmini.gallery;

/**
 * Item click callback type taken by ImageGridAdapter.setItemClickListener, which ignores it.
 */
public interface OnItemClickListener {
}
