/*
 * Stand-in for Firebase's FirebaseMessagingService: an Android Service to which the host (here
 * Robolectric or a test) delivers push events as intents. A new token comes with the action
 * NEW_TOKEN and a "token" extra; any other intent is a data message whose string extras are the
 * data map. Each event is handled, then the service stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {

  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    try {
      if (intent == null) return START_NOT_STICKY;
      if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
        onNewToken(intent.getStringExtra("token"));
      } else {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
          for (String k : extras.keySet()) {
            Object v = extras.get(k);
            if (v instanceof String) data.put(k, (String) v);
          }
        }
        onMessageReceived(new RemoteMessage(data));
      }
      return START_NOT_STICKY;
    } finally {
      stopSelf(startId);
    }
  }

  @Override public final IBinder onBind(Intent intent) {
    return null;
  }
}
