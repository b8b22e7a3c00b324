/*
 * Runs as a foreground service whose only work is posting an ongoing low-importance notification,
 * which keeps the app process in the foreground state while the web side works. Each start command
 * recreates the channel, builds a notification that opens MainActivity when tapped, and promotes
 * the service with it.
 */
package com.ralrador.videoai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class JagaHidupService extends Service {
    private static final String SALURAN = "sambungan_claude";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same values does nothing, so repeated
        // starts are harmless.
        nm.createNotificationChannel(new NotificationChannel(
            SALURAN,
            "Sambungan Claude",
            NotificationManager.IMPORTANCE_LOW
        ));

        PendingIntent buka = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE
        );

        Notification n = new NotificationCompat.Builder(this, SALURAN)
            .setContentTitle("HypeMotion tersambung ke Claude")
            .setContentText("Claude bisa mengedit video di HP ini.")
            .setSmallIcon(R.drawable.ic_stat_hypemotion)
            .setContentIntent(buka)
            .setOngoing(true)
            .build();

        // Android 14 and later expect the foreground service type to be given when promoting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
