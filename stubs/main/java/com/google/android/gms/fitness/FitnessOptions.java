/*
 * Stand-in for play-services-fitness's FitnessOptions (Google Fit, not served here): the sign-in
 * extension that names the Fit data types an app reads; its implied scopes are the Fit OAuth read
 * scopes of those types (weight: body, calories: activity), which play-services-auth checks and
 * requests.
 */
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;

    private final List<Scope> mScopes;

    private FitnessOptions(List<Scope> scopes) {
        mScopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    // the OAuth scope that lets an account read the type
    static Scope readScopeOf(DataType dataType) {
        return new Scope(dataType == DataType.TYPE_WEIGHT
                ? "https://www.googleapis.com/auth/fitness.body.read"
                : "https://www.googleapis.com/auth/fitness.activity.read");
    }

    @Override
    public int getExtensionType() {
        return GoogleSignInOptionsExtension.FITNESS;
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(mScopes);
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    public static final class Builder {
        private final List<Scope> mScopes = new ArrayList<>();

        public Builder addDataType(DataType dataType, int access) {
            Scope scope = readScopeOf(dataType);
            if (!mScopes.contains(scope)) {
                mScopes.add(scope);
            }
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(mScopes);
        }
    }
}
