// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid is not used): the local id of
// the FirebaseInstanceId stand-in.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();
}
