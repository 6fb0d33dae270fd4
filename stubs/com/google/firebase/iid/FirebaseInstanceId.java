// Stand-in for the push service's client library: the push token, made once and kept until
// deleteInstanceId().
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

  private String token;

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public synchronized String getToken() {
    if (token == null) {
      token = UUID.randomUUID().toString();
    }
    return token;
  }

  public synchronized void deleteInstanceId() {
    token = null;
  }
}
