// Stand-in for the push service's client library: the token service, a plain Service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
