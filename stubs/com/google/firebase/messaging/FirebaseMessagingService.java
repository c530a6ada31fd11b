// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging). The push service
// cannot reach this machine; whoever starts the service with a push intent plays its part. An intent with the
// manifest's action ACTION_MESSAGING_EVENT (the message as extras) reaches onMessageReceived, one with
// ACTION_NEW_TOKEN (extra "token") reaches onNewToken; both run on one worker thread, in arrival order, as with the
// real service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String action = intent != null ? intent.getAction() : null;
                    if (ACTION_MESSAGING_EVENT.equals(action)) {
                        Bundle extras = intent.getExtras();
                        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                    } else if (ACTION_NEW_TOKEN.equals(action)) {
                        onNewToken(intent.getStringExtra("token"));
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
