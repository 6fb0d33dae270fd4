// Stand-in for the push service's client library (not served at the versions that have
// FirebaseInstanceIdService): a plain Service whose onMessageReceived the push delivery calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
