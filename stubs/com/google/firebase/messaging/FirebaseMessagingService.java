/*
 * A plain stand-in for firebase-messaging's FirebaseMessagingService, which the registry does not
 * serve. It keeps only what the app uses: a Service whose subclass receives onMessageReceived.
 * Nothing here talks to Firebase; a test hands a RemoteMessage to onMessageReceived itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /**
     * Abstract here; firebase-messaging gives it an empty default body.
     */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
