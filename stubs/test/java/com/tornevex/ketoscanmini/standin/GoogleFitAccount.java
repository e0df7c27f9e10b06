package com.tornevex.ketoscanmini.standin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;

/**
 * Stand-in for Google's sign-in screen (play-services-auth's SignInHubActivity, which needs Play
 * services): it stores a signed-in Google account the way that screen does, so that
 * GoogleSignIn.getLastSignedInAccount returns it. play-services-auth offers no public way to do
 * this, so it calls its obfuscated members, which hold for play-services-auth 20.7.0 with
 * play-services-base 18.0.1: GoogleSignInAccount.zaa(id, idToken, email, displayName, givenName,
 * familyName, photoUrl, expirationTimeSecs, obfuscatedId, grantedScopes) and the sign-in store
 * zbn (zbe = save, zbd = clear), which caches the account in memory across tests.
 */
public final class GoogleFitAccount {

    private GoogleFitAccount() {
    }

    /** Signs email in with Fit read access to weight and calories granted. */
    public static GoogleSignInAccount signIn(Context context, String email) {
        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .build();
        HashSet<Scope> granted = new HashSet<>(fitnessOptions.getImpliedScopes());
        long expirationSecs = System.currentTimeMillis() / 1000 + 3600;
        GoogleSignInAccount account = GoogleSignInAccount.zaa(email, null, email, email, null, null, null,
                expirationSecs, email, granted);
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return account;
    }

    /** No signed-in account. */
    public static void signOut(Context context) {
        zbn.zbc(context).zbd();
    }
}
