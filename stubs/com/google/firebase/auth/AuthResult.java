// Stand-in for Firebase Auth's AuthResult (not served by the registry): the user a sign-in or
// sign-up of the FirebaseAuth stand-in gives.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
