/*
 * Keeps a SQLite table of bookmarked issues and verticals, and reports changes to client
 * Messengers that have registered with it. A client binds, sends MSG_ADD_CLIENT with a replyTo
 * Messenger, then sends add, remove, check or availability messages whose Bundle carries the
 * companion keys. IncomingMessageHandler passes each message to a service method. Add and remove
 * do their database work on the RxJava io scheduler, and tell the clients on the main thread only
 * when a row was actually inserted or deleted. Checks run in an AsyncTask and always answer, while
 * availability updates run on a plain thread and send no reply.
 */
package com.alvavex.svenbenny.applib.services

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper

import java.io.File
import java.lang.ref.WeakReference

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func0
import rx.schedulers.Schedulers

class FavoritesService : Service() {
    /**
     * Values of Message.what. MSG_ADD_FAVORITE, MSG_REMOVE_FAVORITE and MSG_CHECK_FAVORITE are
     * also used as the codes of the notices sent back to clients.
     */
    companion object {
        val MSG_ADD_CLIENT = 1
        val MSG_REMOVE_CLIENT = 2
        val MSG_ADD_FAVORITE = 3
        val MSG_REMOVE_FAVORITE = 4
        val MSG_CHECK_FAVORITE = 5
        val MSG_SET_AVAILABLE = 6

        /**
         * Bundle keys read from incoming requests and written into outgoing notices.
         */
        val FAVORITE_TYPE_KEY = "favoriteType"
        val ISSUE_ID_KEY = "issueID"
        val IS_LOCAL_KEY = "isLocal"
        val VERTICAL_ID_KEY = "verticalID"
        val FAVORITE_NAME_KEY = "favoriteName"
        val VERTICAL_NUM_KEY = "verticalNumber"
        val ISSUE_TYPE = "issueType"
        val READ_MIB_BACKWARDS = "readMibBackwards"
        val IS_AVAILABLE_KEY = "isAvailable"

        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is
         * alive.
         */
        var service: FavoritesService? = null
            private set
    }

    /**
     * Filled by MSG_ADD_CLIENT and drained by MSG_REMOVE_CLIENT. A client whose send throws
     * RemoteException is dropped during notification.
     */
    internal var mClients = ArrayList<Messenger>()
    /**
     * The handler is built with no Looper argument, so it binds to the thread that creates the
     * service. That is the main thread, so every request and every change to mClients from the
     * handler happens there.
     */
    internal val mMessenger = Messenger(IncomingMessageHandler(this))
    private var mDbHelper : FavoritesDatabaseHelper? = null

    override fun onCreate() {
        mDbHelper = FavoritesDatabaseHelper(applicationContext)
        service = this
    }

    override fun onDestroy() {
        // Assumes onCreate has run. The database helper exists only between these two callbacks.
        mDbHelper!!.close()
        mDbHelper = null
        service = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return mMessenger.binder
    }

    /**
     * Holds the service only weakly, so once the service has been collected, incoming messages are
     * silently dropped at the null check.
     */
    class IncomingMessageHandler(service: FavoritesService) : Handler() {
        var service: WeakReference<FavoritesService>

        init {
            this.service = WeakReference(service)
        }

        override fun handleMessage(msg: Message) {
            val service = this.service.get() ?: return

            when (msg.what) {
                MSG_ADD_CLIENT -> service.mClients.add(msg.replyTo)
                MSG_REMOVE_CLIENT -> service.mClients.remove(msg.replyTo)
                MSG_ADD_FAVORITE -> service.addFavorite(msg.data)
                MSG_REMOVE_FAVORITE -> service.removeFavorite(msg.data)
                MSG_CHECK_FAVORITE -> service.checkFavorite(msg.data)
                MSG_SET_AVAILABLE -> service.setAvailable(msg.data)

                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Cursor loader over every bookmark row, with no selection arguments.
     */
    fun createAllSQLiteCursorLoader(): SQLiteCursorLoader {
        return SQLiteCursorLoader(applicationContext, mDbHelper, FavoritesDatabaseHelper.SQL_ALL_ITEMS, null)
    }

    /**
     * Passes "2", the type code addFavorite uses for verticals, followed by the issue ID as
     * arguments to SQL_VERTICAL_FAVORITES.
     */
    fun createVerticalSQLiteCursorLoader(issueID: String): SQLiteCursorLoader {
        return SQLiteCursorLoader(applicationContext, mDbHelper, FavoritesDatabaseHelper.SQL_VERTICAL_FAVORITES,
                arrayOf("2", issueID))
    }

    /**
     * Type 1 marks an issue and type 2 a vertical. Any other type skips the duplicate check and is
     * inserted directly. The emitted value is the new row ID, or -1.
     */
    internal fun addFavorite(favoriteBundle: Bundle) {
        Observable.create(Observable.OnSubscribe<Long> { subscriber ->
            val type = favoriteBundle.getInt(FavoritesService.FAVORITE_TYPE_KEY);
            val issueID = favoriteBundle.getString(FavoritesService.ISSUE_ID_KEY);
            val verticalID = favoriteBundle.getString(FavoritesService.VERTICAL_ID_KEY);

            // A duplicate emits -1, which NonNegativeLongFilter drops, so clients get no notice
            // for a favorite that already exists.
            if (type == 1 && isIssueFavorite(issueID)) {
                // Issue already a favorite, abort
                subscriber.onNext(-1)
                subscriber.onCompleted()
                return@OnSubscribe
            } else if (type == 2 && isVerticalFavorite(issueID, verticalID)) {
                // Vertical already a favorite, abort
                subscriber.onNext(-1)
                subscriber.onCompleted()
                return@OnSubscribe
            }

            val cv = ContentValues()
            // The type is stored as a string, and the two lookups compare it against "1" and "2".
            cv.put((FavoritesDatabaseHelper.COLUMN_TYPE), type.toString())
            cv.put((FavoritesDatabaseHelper.COLUMN_ISSUE_ID), issueID)
            // The availability column is set from the IS_LOCAL_KEY flag of the request.
            cv.put((FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE), favoriteBundle.getBoolean(FavoritesService.IS_LOCAL_KEY))
            cv.put((FavoritesDatabaseHelper.COLUMN_VERTICAL_ID), verticalID)
            cv.put((FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME), favoriteBundle.getString(FavoritesService.FAVORITE_NAME_KEY))
            cv.put((FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM), favoriteBundle.getInt(FavoritesService.VERTICAL_NUM_KEY))
            cv.put((FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE), favoriteBundle.getString(FavoritesService.ISSUE_TYPE))
            cv.put((FavoritesDatabaseHelper.COLUMN_READ_MIB_BACKWARDS), favoriteBundle.getBoolean(FavoritesService.READ_MIB_BACKWARDS))

            // SQLiteDatabase.insert returns -1 on failure, so a failed insert is also filtered out
            // and produces no notice.
            subscriber.onNext(mDbHelper!!.writableDatabase.insert(FavoritesDatabaseHelper.TABLE_BOOKMARKS, null, cv))
            subscriber.onCompleted()
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(NonNegativeLongFilter.instance)
                .subscribe(object : Action1<Any?> {
                    // Runs on the main thread once per successful insert, and sends each client
                    // the issue and vertical IDs from the request.
                    override fun call(t: Any?) {
                        // Notify the registered clients about the added favorite.
                        for (messenger in ArrayList(mClients)) {
                            // The loop walks a copy of mClients, so removing a dead client inside
                            // the catch does not disturb the iteration.
                            try {
                                val msg = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)
                                val bundle = Bundle()
                                bundle.putString(FavoritesService.ISSUE_ID_KEY, favoriteBundle.getString(FavoritesService.ISSUE_ID_KEY))
                                bundle.putString(FavoritesService.VERTICAL_ID_KEY, favoriteBundle.getString(FavoritesService.VERTICAL_ID_KEY))
                                msg.data = bundle

                                messenger.send(msg)
                            } catch(e: RemoteException) {
                                mClients.remove(messenger)
                            }
                        }
                    }
                })
    }

    /**
     * With a vertical ID, only rows matching both IDs are deleted. Without one, every row with
     * that issue ID is deleted, whatever its type. For example, removing issue "42" alone also
     * deletes any vertical bookmarks stored under "42".
     */
    internal fun removeFavorite(favoriteBundle: Bundle) {
        Observable.create(Observable.OnSubscribe<Int> { subscriber ->
            val rowsDeleted: Int
            val db = mDbHelper!!.writableDatabase
            val issueID = favoriteBundle.getString(FavoritesService.ISSUE_ID_KEY)
            val verticalID = favoriteBundle.getString(FavoritesService.VERTICAL_ID_KEY)

            if (verticalID != null) {
                val selection = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ? and " + FavoritesDatabaseHelper.COLUMN_VERTICAL_ID + " = ?"
                val selectionArgs = arrayOf(issueID, verticalID)
                rowsDeleted = db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, selection, selectionArgs)
            } else {
                val selection = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
                val selectionArgs = arrayOf(issueID)
                rowsDeleted = db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, selection, selectionArgs)
            }

            // PositiveIntFilter passes only counts above zero, so removing something that is not a
            // favorite sends no notice.
            subscriber.onNext(rowsDeleted);
            subscriber.onCompleted();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(PositiveIntFilter.instance)
                .subscribe(object : Action1<Any?> {
                    override fun call(t: Any?) {
                        // Notify the registered clients about the removed favorite.
                        for (messenger in ArrayList(mClients)) {
                            try {
                                val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
                                val bundle = Bundle()
                                bundle.putString(FavoritesService.ISSUE_ID_KEY, favoriteBundle.getString(FavoritesService.ISSUE_ID_KEY))
                                bundle.putString(FavoritesService.VERTICAL_ID_KEY, favoriteBundle.getString(FavoritesService.VERTICAL_ID_KEY))
                                // Clients receive the original request bundle, with every key the
                                // requester sent.
                                msg.data = favoriteBundle
                                messenger.send(msg)
                            } catch(e: RemoteException) {
                                mClients.remove(messenger)
                            }
                        }
                    }
                })
    }

    /**
     * defer postpones the query until subscription, so it runs on whatever scheduler the caller
     * subscribes on.
     */
    fun isVerticalFavoriteRx(issueID: String, verticalID: String): Observable<Boolean> {
        return Observable.defer(object : Func0<Observable<Boolean>> {
            override fun call(): Observable<Boolean> {
                return Observable.just(isVerticalFavorite(issueID, verticalID))
            }
        })
    }

    /**
     * Returns true when at least one row has type "2" and matches both IDs. Either ID being null
     * throws at the !! below.
     */
    fun isVerticalFavorite(issueID: String?, verticalID: String?): Boolean {
        val query = StringBuilder()
        query.append("select 1")
        query.append(" ").append("from").append(" ").append(FavoritesDatabaseHelper.TABLE_BOOKMARKS)
        query.append(" ").append("where").append(" ").append(FavoritesDatabaseHelper.COLUMN_TYPE)
        query.append(" = ? and ").append(FavoritesDatabaseHelper.COLUMN_ISSUE_ID).append(" = ?")
        query.append(" and ").append(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID).append("= ?")

        val selectionArgs = arrayOf("2", issueID!!, verticalID!!)
        val readableDatabase = mDbHelper!!.readableDatabase
        val cursor = readableDatabase.rawQuery(query.toString(), selectionArgs)
        // A closed cursor counts as not a favorite.
        val isClosed = cursor.isClosed
        var isFavorite = false
        if (!isClosed) {
            isFavorite = cursor.moveToFirst()
        }
        cursor.close()
        return isFavorite
    }

    /**
     * Like isVerticalFavoriteRx, the database lookup happens only when the Observable is
     * subscribed.
     */
    fun isIssueFavoriteRx(issueID: String?): Observable<Boolean> {
        return Observable.defer(object : Func0<Observable<Boolean>> {
            override fun call(): Observable<Boolean> {
                return Observable.just(isIssueFavorite(issueID))
            }
        })
    }

    /**
     * The issue column is matched against a file path, not the raw ID. For issue ID "42", the
     * arguments are "1" and "<external Downloads dir>/my_issues/42". After onDestroy, the helper
     * is null and the result is false instead of an exception.
     */
    fun isIssueFavorite(issueID: String?): Boolean {
        val query: StringBuilder = StringBuilder()

        // Query to check, if Issue is added to favorites.
        query.append("select 1")
        query.append(" ").append("from").append(" ").append(FavoritesDatabaseHelper.TABLE_BOOKMARKS)
        query.append(" ").append("where").append(" ").append(FavoritesDatabaseHelper.COLUMN_TYPE)
        query.append(" = ? and ").append(FavoritesDatabaseHelper.COLUMN_ISSUE_ID).append(" = ?")

        // ".../Android/data/<package_name>/files/Download/my_issues/<issueID>
        val issueFilePath = (applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
                + File.separator + "my_issues" + File.separator + issueID)
        val selectionArgs = arrayOf("1", issueFilePath)

        var isFavorite = false
        val readableDatabase = mDbHelper?.readableDatabase
        val cursor = readableDatabase?.rawQuery(query.toString(), selectionArgs)
        if (cursor != null) {
            isFavorite = cursor.moveToFirst()
            cursor.close()
        }
        return isFavorite
    }

    /**
     * The IDs are read on the caller's thread, then the update runs on a new thread. It sets the
     * available flag on every row with that issue ID, of any type. The count of updated rows is
     * ignored, and no client is notified.
     */
    internal fun setAvailable(bundle : Bundle) {
        val issueID = bundle.getString(ISSUE_ID_KEY)
        val isAvailable = bundle.getBoolean(IS_AVAILABLE_KEY)

        object: Thread() {
            override fun run() {
                val db = mDbHelper!!.getWritableDatabase()
                val selection = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
                val selectionArgs = arrayOf(issueID)

                val cv = ContentValues()
                cv.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, isAvailable)
                db.update(FavoritesDatabaseHelper.TABLE_BOOKMARKS, cv, selection, selectionArgs)
            }
        }.start()
    }

    /**
     * An inner class, so it can call the service's lookups and reach mClients. doInBackground runs
     * off the main thread and onPostExecute runs on it.
     */
    inner class CheckFavoriteTask : AsyncTask<Void, Void, Boolean>() {
        var issueID: String? = null
        var verticalID: String? = null

        /**
         * A vertical lookup is used whenever a vertical ID is set, otherwise an issue lookup.
         */
        override fun doInBackground(vararg voids: Void): Boolean? {
            if (verticalID != null)
                return isVerticalFavorite(issueID, verticalID)

            return isIssueFavorite(issueID)
        }

        override fun onPostExecute(isFavorite: Boolean?) {
            for (messenger in ArrayList(mClients)) {
                try {
                    val msg = Message.obtain(null, MSG_CHECK_FAVORITE)
                    val bundle = Bundle()
                    // A positive answer carries the issue ID, plus the vertical ID if one was
                    // given. A negative answer is an empty bundle, so clients tell the two apart
                    // by whether the keys are present.
                    if (isFavorite!!) {
                        if (verticalID != null) bundle.putString(VERTICAL_ID_KEY, verticalID)
                        bundle.putString(ISSUE_ID_KEY, issueID)
                    }
                    msg.data = bundle

                    messenger.send(msg)
                } catch(e: RemoteException) {
                    mClients.remove(messenger)
                }
            }
        }
    }

    /**
     * The IDs are copied from the request before execute, which runs the task on AsyncTask's
     * default executor.
     */
    internal fun checkFavorite(bundle: Bundle) {
        val task: FavoritesService.CheckFavoriteTask = CheckFavoriteTask()
        task.issueID = bundle.getString(ISSUE_ID_KEY)
        task.verticalID = bundle.getString(VERTICAL_ID_KEY)
        task.execute()
    }
}
