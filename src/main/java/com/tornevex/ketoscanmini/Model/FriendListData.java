/*
 * Pairs a list of FriendData entries with a success flag, both package-private.
 */
package com.tornevex.ketoscanmini.Model;

import java.util.ArrayList;

public class FriendListData {
    ArrayList<FriendData> data;
    boolean success;
}
