// Stand-in for Firebase Auth's AuthResult: the outcome of a successful sign-in (the app reads nothing from it;
// the user is FirebaseAuth.getCurrentUser()); a plain stand-in of the sign-in service, see README.
package com.google.firebase.auth;

public interface AuthResult {
}
