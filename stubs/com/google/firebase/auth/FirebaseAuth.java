// Stand-in for Firebase Auth's FirebaseAuth: signs in the Google account that a credential's id token (a JWT)
// names and keeps it as the current user until signOut(); a plain stand-in of the sign-in service, see README.
package com.google.firebase.auth;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the id token's payload ("sub" is the uid; "email" and "picture" are optional) and makes that account
     * the current user. The signature is not checked. A token that can't be read fails the task with a message.
     */
    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        String token = credential.idToken;
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential has no id token"));
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return Tasks.forException(new IllegalArgumentException(
                    "The id token is not a JWT (header.payload.signature)"));
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String uid = claims.optString("sub", "");
            if (uid.isEmpty()) {
                return Tasks.forException(new IllegalArgumentException("The id token names no account (no \"sub\")"));
            }
            String email = claims.has("email") && !claims.isNull("email") ? claims.getString("email") : null;
            String picture = claims.has("picture") && !claims.isNull("picture") ? claims.getString("picture") : null;
            currentUser = new FirebaseUser(uid, email, picture);
            return Tasks.forResult(new AuthResult() {
            });
        } catch (IllegalArgumentException | JSONException e) {
            return Tasks.forException(new IllegalArgumentException("The id token can't be read: " + e.getMessage(), e));
        }
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** FOR TESTS ONLY: starts from a fresh state with nobody signed in. */
    public static void resetForTests() {
        currentUser = null;
    }
}
