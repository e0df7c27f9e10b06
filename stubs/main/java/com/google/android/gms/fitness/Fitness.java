/*
 * Stand-in for play-services-fitness (Google Fit, not served here): Fitness.getHistoryClient gives
 * a HistoryClient that reads the stand-in's own store (see HistoryClient) for the given account.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {
    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(account);
    }
}
