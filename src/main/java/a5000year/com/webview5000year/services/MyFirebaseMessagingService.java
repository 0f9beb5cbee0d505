/*
 * When Firebase issues a new messaging token, it only sends a local broadcast with the action
 * registrationComplete and does not pass on the token itself.
 */
package a5000year.com.webview5000year.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
