// Stand-in for Firebase Auth's GoogleAuthProvider: turns a Google sign-in's id token into a credential; a plain
// stand-in of the sign-in service, see README.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    @NonNull
    public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
