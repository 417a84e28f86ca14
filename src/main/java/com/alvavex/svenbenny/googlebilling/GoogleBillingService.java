package com.alvavex.svenbenny.googlebilling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.alvavex.fulfillmentkit.R;

import java.util.List;

/**
 * Holds the one BillingClient and passes its purchase updates on to whichever GoogleBillingHandler
 * bound last through GoogleBillingBinder.
 */
public class GoogleBillingService extends Service implements PurchasesUpdatedListener {

    private IBinder mGoogleBillingBinder = new GoogleBillingBinder();
    private BillingClient mBillingClient = null;
    private GoogleBillingHandler mGoogleBillingHandler = null;
    private static String LOG_TAG = "GoogleBillingService";
    public static final String CHANNEL_ID = "ForegroundServiceChannel";


    @Override
    public void onCreate()
    {
        super.onCreate();
    /*
     * This step is needed to get notified by the BillingClient
     * if any purchaseupdates occur ( default google-interface for payment )
     * */
        mBillingClient =  BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,  int startId)
    {
/*
* run as a foreground service so it is not terminated the moment the user closes the app
*/

    createNotificationChannel();
    Intent notificationIntent = new Intent( this, GoogleBillingService.class);
    PendingIntent pendingIntent =
        PendingIntent.getActivity( this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =  new NotificationCompat.Builder( this, CHANNEL_ID)
            .setContentTitle(getApplicationContext().getString(R.string.brand_app_name))
                .setSmallIcon(R.drawable.billing_notification_icon)
                .setContentIntent(pendingIntent)
                .build();

    // The notification id must not be 0, or the service is not moved to the foreground.
    startForeground( 1 , notification );

    // If the system kills the service, it is not recreated until something starts it again.
    return START_NOT_STICKY;
}


    @Override
    public IBinder onBind(Intent intent)
    {
        return mGoogleBillingBinder;
    }

    /**
     * Returning true means a bind that comes after all clients have unbound goes to onRebind
     * instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // endConnection is only called on a client that reports itself ready.
        if( mBillingClient.isReady())
            mBillingClient.endConnection();
        // With the handler cleared, any purchase update that still arrives is ignored.
        mGoogleBillingHandler = null;
    }


    /*
    * Purchase-update by the onPurchaseUpdated( ... ) listener
    * */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases )
    {
        // Updates that arrive before a handler has bound, or after onDestroy, are dropped.
        if( mGoogleBillingHandler != null )
              mGoogleBillingHandler.handlePurchaseDataResponse(billingResult, purchases);
    }


    /*
    * The Binder-class which can be obtained when the GoogleBillingHandler connects to the service ( please see the GoogleBillingHandler )
    * The Binder can be used by the GoogleBillingHandler to get access to the  BillingClient Object  which has all functions to order in-app-purchases
    * */
    public class GoogleBillingBinder extends Binder {
        /**
         * Each call replaces the previous handler, so only the most recent caller receives
         * purchase updates.
         */
        GoogleBillingService getService( GoogleBillingHandler  billingHandler)
        {
            // set reference to GoogleBillingHandler to let the BillingClient communicate with the GBillingHandler ( for purchase data events )
            GoogleBillingService.this.mGoogleBillingHandler = billingHandler;
            // return to caller of bind the reference to this class
            return GoogleBillingService.this;
        }
    }

    public BillingClient getBillingClient()
    {
        return mBillingClient;
    }


    /**
     * Runs before startForeground because on API 26 and later the notification needs this channel
     * to exist.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel( CHANNEL_ID, getApplicationContext().getString(R.string.brand_app_name), importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);

        }
    }
}
