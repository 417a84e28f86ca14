/*
 * Writes a tracking record to the app database off the main thread. A lazily created singleton
 * exposes insertInDB, which checks the runtime type of the passed object and routes AppEvents,
 * IssueEvents and VerticalEvents to their matching userDao insert call. Each insert is wrapped in
 * an RxJava Completable run on the io scheduler, with callbacks delivered on the Android main
 * thread. Objects of any other type are ignored, and callers get no result or error back.
 */
package com.alvavex.svenbenny.mibkit.eventsTracker;

import android.content.Context;
import android.util.Log;

import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class PushEventInDB {

    private final String TAG = PushEventInDB.class.getSimpleName();

    private static PushEventInDB INSTANCE = null ;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static PushEventInDB getInstance () {
        if ( INSTANCE == null )
            INSTANCE = new PushEventInDB();
        return  INSTANCE;
    }

    private PushEventInDB () {

    }

    /**
     * Fetches the database from the given context on each call, then picks the branch by
     * instanceof; a null object matches no branch and nothing is written. The method returns at
     * once, before the insert runs.
     */
    public void insertInDB(Context context, Object object) {
        final AppDatabase appDataBase = AppDatabase.getAppDataBase(context);
        if ( object instanceof AppEvents ) {
            final AppEvents event = (AppEvents) object;
            // fromAction defers the DAO insert until subscription; subscribeOn moves it to the io
            // pool and observeOn sends the callbacks to the main thread.
            Completable.fromAction(() -> appDataBase.userDao().insertAppEvent(event))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            Log.d(TAG, "onSubscribe: ");
                        }

                        @Override
                        public void onComplete() {
                            Log.d(TAG, "onComplete: ");
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            Log.d(TAG, "onError: ");
                        }
                    });

        }
        else if ( object instanceof IssueEvents ) {
            final IssueEvents event = (IssueEvents) object;
            // Same pattern as the AppEvents branch, but its observer callbacks are empty, so
            // completion and errors are not logged.
            Completable.fromAction(() -> appDataBase.userDao().insertIssueEvent(event))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(@NonNull Throwable e) {

                        }
                    });
        }
        else if ( object instanceof VerticalEvents ) {
            final VerticalEvents events = (VerticalEvents) object;
            // Same pattern again, routed to insertVerticalEvents with empty callbacks.
            Completable.fromAction(() -> appDataBase.userDao().insertVerticalEvents(events))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onComplete() {

                        }
                        @Override
                        public void onError(@NonNull Throwable e) {

                        }
                    });;
        }

    }

}
