// Stand-in for Firebase Auth's AuthCredential: what a sign-in presents (here a Google id token); a plain
// stand-in of the sign-in service, see README.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
