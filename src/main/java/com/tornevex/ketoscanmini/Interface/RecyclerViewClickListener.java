/*
 * Click callback that passes the tapped view and its list position.
 */
package com.tornevex.ketoscanmini.Interface;

import android.view.View;

public interface RecyclerViewClickListener {
    void onClick(View view , int position);
}
