/*
 * Keeps favorites in a SQLite table and serves them to bound clients over a Messenger. Clients
 * register their replyTo Messenger with MSG_ADD_CLIENT, then send add, remove, check or
 * set-available requests whose Bundle carries the keys below; IncomingMessageHandler passes each
 * request to the matching method. Add and remove write on the io scheduler, then notify every
 * registered client on the main thread, dropping any client whose send throws RemoteException.
 * Check runs in an AsyncTask and always replies, while set-available replies to no one. The
 * companion exposes the running instance between onCreate and onDestroy, so in-process code can
 * call the loader and query methods directly.
 */
package com.alvavex.designd.favorites.service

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
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.COLUMN_BOOKMARK_NAME
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_AVAILABLE
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_ID
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.COLUMN_TYPE
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.COLUMN_VERTICAL_ID
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.COLUMN_VERTICAL_NUM
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.SQL_ALL_ITEMS
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.SQL_VERTICAL_FAVORITES
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper.Companion.TABLE_BOOKMARKS

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class FavoritesService : Service() {

    companion object {
        /**
         * Bundle keys shared by incoming requests and by the replies sent back to clients.
         */
        val FAVORITE_TYPE_KEY = "favoriteType"
        val VERTICAL_ID_KEY = "verticalID"
        val ISSUE_ID_KEY = "issueID"
        val VERTICAL_NUM_KEY = "verticalNumber"
        val FAVORITE_NAME_KEY = "favoriteName"
        val IS_LOCAL_KEY = "isLocal"
        val IS_AVAILABLE_KEY = "isAvailable"
        val ISSUE_TYPE = "issueType"

        /**
         * Request codes carried in Message.what; replies reuse the add, remove and check codes so
         * clients can match them.
         */
        val MSG_ADD_CLIENT = 1

        val MSG_REMOVE_CLIENT = 2

        val MSG_ADD_FAVORITE = 3

        val MSG_REMOVE_FAVORITE = 4

        val MSG_CHECK_FAVORITE = 5

        val MSG_SET_AVAILABLE = 6

        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not
         * running.
         */
        var service: FavoritesService? = null
            private set
    }

    /**
     * Holds the service weakly so queued messages do not keep it alive; once it is gone,
     * handleMessage drops messages silently.
     */
    class IncomingMessageHandler(service: FavoritesService) : Handler() {
        var service: WeakReference<FavoritesService> = WeakReference(service)

        override fun handleMessage(msg: Message) {
            val service = this.service.get() ?: return
            when (msg.what) {
                // The client must set replyTo; adding the same Messenger twice makes it receive
                // every notification twice.
                MSG_ADD_CLIENT -> service.mClients.add(msg.replyTo)

                MSG_REMOVE_CLIENT -> service.mClients.remove(msg.replyTo)

                MSG_ADD_FAVORITE -> {
                    val bundle = msg.data
                    service.addFavorite(bundle)
                }

                MSG_REMOVE_FAVORITE -> {
                    val data = msg.data
                    service.removeFavorite(data)
                }

                MSG_CHECK_FAVORITE -> {
                    val data = msg.data
                    service.checkFavorite(data)
                }

                MSG_SET_AVAILABLE -> {
                    val data = msg.data
                    service.setAvailable(data)
                }

                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Touched only on the main thread (handler, observeOn main thread, onPostExecute), and every
     * broadcast iterates over a copy so a failed client can be removed mid-loop.
     */
    internal var mClients = ArrayList<Messenger>()
    internal val mMessenger = Messenger(IncomingMessageHandler(this))
    /**
     * Non-null only between onCreate and onDestroy; every database method relies on that with !!.
     */
    private var mDbHelper: FavoritesDatabaseHelper? = null

    override fun onCreate() {
        mDbHelper = FavoritesDatabaseHelper(applicationContext)
        service = this
    }

    override fun onDestroy() {
        mDbHelper!!.close()
        mDbHelper = null
        service = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return mMessenger.binder
    }

    fun createAllSQLiteCursorLoader(): SQLiteCursorLoader {
        return SQLiteCursorLoader(applicationContext, mDbHelper, SQL_ALL_ITEMS, null)
    }

    fun createVerticalSQLiteCursorLoader(issueID: String): SQLiteCursorLoader {

        // Binds "2", the type value isVerticalFavorite uses for vertical favorites, followed by
        // issueID as the query arguments.
        return SQLiteCursorLoader(applicationContext, mDbHelper, SQL_VERTICAL_FAVORITES, arrayOf("2", issueID))
    }

    /**
     * Type 1 rows are skipped if isIssueFavorite finds them and type 2 rows if isVerticalFavorite
     * finds them, while other types are always inserted. A skipped duplicate emits -1, which
     * NonNegativeLongFilter drops, so clients hear only about real inserts.
     */
    internal fun addFavorite(bundle: Bundle) {
        Observable.create<Long> { subscriber ->
            val type = bundle.getInt(FAVORITE_TYPE_KEY)
            val issueID = bundle.getString(ISSUE_ID_KEY)
            val verticalID = bundle.getString(VERTICAL_ID_KEY)

            if (type == 1 && isIssueFavorite(issueID)) {
                subscriber.onNext(-1L)
                subscriber.onCompleted()
                return@create
            }

            if (type == 2 && isVerticalFavorite(issueID, verticalID)) {
                subscriber.onNext(-1L)
                subscriber.onCompleted()
                return@create
            }

            val cv = ContentValues()
            cv.put(COLUMN_TYPE, type.toString())
            cv.put(COLUMN_ISSUE_ID, issueID)
            // The isLocal flag becomes the row's initial availability, which setAvailable can
            // change later.
            cv.put(COLUMN_ISSUE_AVAILABLE, bundle.getBoolean(IS_LOCAL_KEY))
            cv.put(COLUMN_VERTICAL_ID, verticalID)
            cv.put(COLUMN_BOOKMARK_NAME, bundle.getString(FAVORITE_NAME_KEY))
            cv.put(COLUMN_VERTICAL_NUM, bundle.getInt(VERTICAL_NUM_KEY))
            cv.put(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE, bundle.getString(FavoritesService.ISSUE_TYPE))
            // insert returns the new row id, or -1 when the insert fails, which the filter then
            // drops like a duplicate.
            val id = mDbHelper!!.getWritableDatabase().insert(TABLE_BOOKMARKS, null, cv)
            subscriber.onNext(id)
            subscriber.onCompleted()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(NonNegativeLongFilter)
                .subscribe(object : Action1<Long> {
                    override fun call(id: Long?) {
                        // Each client gets only the issue and vertical ids, not the new row id.
                        for (client in ArrayList(mClients)) {
                            val msg = Message.obtain(null, MSG_ADD_FAVORITE)
                            val b = Bundle()
                            b.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                            b.putString(VERTICAL_ID_KEY, bundle.getString(VERTICAL_ID_KEY))
                            msg.data = b
                            try {
                                client.send(msg)
                            } catch (e: RemoteException) {
                                // A client whose process has died is dropped, so it gets no
                                // further notifications.
                                mClients.remove(client)
                            }

                        }
                    }
                })
    }

    /**
     * With a verticalID only that vertical's rows for the issue are deleted; without one every row
     * for the issue goes, whatever its type. For example, an issue with two vertical favorites and
     * no verticalID given deletes 2 rows and notifies clients. Deleting 0 rows is filtered out and
     * sends nothing.
     */
    internal fun removeFavorite(bundle: Bundle) {
        Observable.create<Int> { subscriber ->
            val db = mDbHelper!!.getWritableDatabase()
            val where: String
            val whereArgs: Array<String?>
            val issueID = bundle.getString(ISSUE_ID_KEY);
            val verticalID = bundle.getString(VERTICAL_ID_KEY);
            val size: Int;
            if (verticalID != null) {
                where = "$COLUMN_ISSUE_ID = ? and $COLUMN_VERTICAL_ID = ?"
                whereArgs = arrayOf(issueID, verticalID)
                size = db.delete(TABLE_BOOKMARKS, where, whereArgs);
            } else {
                where = "$COLUMN_ISSUE_ID = ?"
                whereArgs = arrayOf(issueID)
                size = db.delete(TABLE_BOOKMARKS, where, whereArgs)
            }
            subscriber.onNext(size)
            subscriber.onCompleted()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(PositiveIntFilter)
                .subscribe(object : Action1<Int> {
                    override fun call(removedCount: Int?) {
                        for (client in ArrayList(mClients)) {
                            val msg = Message.obtain(null, MSG_REMOVE_FAVORITE)
                            val b = Bundle()
                            b.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                            b.putString(VERTICAL_ID_KEY, bundle.getString(VERTICAL_ID_KEY))
                            msg.data = bundle
                            try {
                                client.send(msg)
                            } catch (e: RemoteException) {
                                mClients.remove(client)
                            }

                        }
                    }
                })
    }

    /**
     * defer runs the query at subscription time on the subscriber's scheduler, not when this
     * method is called.
     */
    fun isVerticalFavoriteRx(issueID: String, verticalID: String): Observable<Boolean> {
        return Observable.defer { Observable.just(isVerticalFavorite(issueID, verticalID)) }
    }

    fun isVerticalFavorite(issueID: String?, verticalID: String?): Boolean {
        var isFavorite = false
        val query = ("select 1 from " + TABLE_BOOKMARKS + " where " +
                COLUMN_TYPE + " = ? and " + COLUMN_ISSUE_ID + " = ? and " +
                COLUMN_VERTICAL_ID + " = ?")
        val args = arrayOf("2", issueID, verticalID)
        val database = mDbHelper!!.readableDatabase
        val cursor = database.rawQuery(query, args)
        // moveToFirst is true only if at least one matching row exists.
        if (!cursor.isClosed && cursor.moveToFirst()) {
            isFavorite = true
        }
        cursor.close()
        return isFavorite
    }

    fun isIssueFavoriteRx(issueID: String): Observable<Boolean> {
        return Observable.defer { Observable.just(isIssueFavorite(issueID)) }
    }


    /**
     * Matches type 1 rows whose issue id column holds the issue's download path rather than the
     * bare id.
     */
    fun isIssueFavorite(issueID: String?): Boolean {
        var isFavorite = false
        val query = ("select 1 from " + TABLE_BOOKMARKS + " where " +
                COLUMN_TYPE + " = ? and " + COLUMN_ISSUE_ID + " = ?")
        // Issue favorites are stored under the issue's download directory path
        val issuesRoot = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // For issueID "42" the value looked up is the external downloads directory followed by
        // /my_issues/42.
        val downloadDirectory = issuesRoot.getPath() + File.separator + "my_issues" + File.separator + issueID
        val args = arrayOf("1", downloadDirectory)
        val database = mDbHelper!!.readableDatabase
        val cursor = database.rawQuery(query, args)
        isFavorite = cursor.moveToFirst()
        cursor.close()
        return isFavorite
    }

    /**
     * Reads the bundle on the calling thread, then updates availability on a new thread for every
     * row of the issue, whatever its type. Clients receive no reply.
     */
    internal fun setAvailable(bundle: Bundle) {
        val issueID = bundle.getString(ISSUE_ID_KEY);
        val isAvailable = bundle.getBoolean(IS_AVAILABLE_KEY);

        object : Thread() {
            override fun run() {
                val db = mDbHelper!!.getWritableDatabase()
                val where = "$COLUMN_ISSUE_ID = ?"
                val whereArgs = arrayOf(issueID)
                val cv = ContentValues()
                cv.put(COLUMN_ISSUE_AVAILABLE, isAvailable)
                db.update(TABLE_BOOKMARKS, cv, where, whereArgs)
            }
        }.start()
    }

    internal fun checkFavorite(bundle: Bundle) {
        val checkFavoriteTask = CheckFavoriteTask()
        checkFavoriteTask.issueID = bundle.getString(ISSUE_ID_KEY)
        checkFavoriteTask.verticalID = bundle.getString(VERTICAL_ID_KEY)
        checkFavoriteTask.execute()
    }

    /**
     * Inner class so it can use the service's query methods and client list; onPostExecute runs on
     * the main thread like the other broadcasts.
     */
    internal inner class CheckFavoriteTask : AsyncTask<Void, Void, Boolean>() {
        var issueID: String? = null
        var verticalID: String? = null

        override fun doInBackground(vararg params: Void): Boolean? {
            // A vertical id selects the vertical check; without one the issue-level check runs.
            verticalID?.let { verticalID ->
                return isVerticalFavorite(issueID, verticalID)
            }
            return isIssueFavorite(issueID)
        }

        override fun onPostExecute(favorite: Boolean?) {
            // Every client gets a reply. When the item is a favorite the bundle carries the ids;
            // otherwise it is empty, so clients tell the result by whether ISSUE_ID_KEY is
            // present.
            for (client in ArrayList(mClients)) {
                val msg = Message.obtain(null, MSG_CHECK_FAVORITE)
                val bundle = Bundle()
                if (favorite!!) {
                    if (verticalID != null) {
                        bundle.putString(VERTICAL_ID_KEY, verticalID)
                    }
                    bundle.putString(ISSUE_ID_KEY, issueID)
                }
                msg.data = bundle
                try {
                    client.send(msg)
                } catch (e: RemoteException) {
                    mClients.remove(client)
                }

            }
        }
    }
}
