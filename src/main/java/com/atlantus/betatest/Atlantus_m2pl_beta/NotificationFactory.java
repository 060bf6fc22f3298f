/*
 * Registers a notification channel with the given id, name, description, importance, vibration and
 * lights, then returns a builder that posts to that channel.
 */
package com.atlantus.betatest.Atlantus_m2pl_beta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Makes a notification builder on a channel of its own, creating the channel first. */
public class NotificationFactory {

    public static Notification.Builder create(Context context, NotificationManager manager,
                                              boolean vibration, boolean lights, int importance,
                                              String channelId, String channelName, String channelDescription) {
        // NotificationChannel exists only from Android 8 (API 26); creating a channel whose id
        // already exists does not replace the importance, vibration or light settings it already
        // has.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.enableVibration(vibration);
        channel.enableLights(lights);
        manager.createNotificationChannel(channel);
        return new Notification.Builder(context, channelId);
    }
}
