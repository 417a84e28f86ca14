/*
 * Stores each Fulfillment Kit value as a Gson-serialized JSON file inside one cache directory.
 * Each single value has a fixed file name, and each issue or subscription id has its own file. The
 * getters build their Observables with Observable.create, so no file is read until someone
 * subscribes. A missing file completes the stream without emitting, and a read or parse failure
 * ends it with onError. The putters write right away, overwrite earlier files and only log
 * failures, while every path comes from the private file helpers and clear empties the directory.
 */
package com.alvavex.fulfillmentkit.cache

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import org.apache.commons.io.FileUtils
import rx.Observable
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.ArrayList

/**
 * Implementation of a [FulfillmentKitCache] that keeps objects as JSON files in a directory on the system's
 * filesystem.
 */
internal class FulfillmentKitFileCache(
        private val mCacheDirectory: File,
        private val mGson: Gson) : FulfillmentKitCache {


    /**
     * These are file names inside the cache directory; in the two templates, <id> is replaced by
     * the decimal id, so issue 42 maps to issue_42.json.
     */
    companion object {
        private val LOG_TAG = "FulfillmentKitFileCache"
        private val LIBRARY_FILE_NAME = "library.json"
        private val ISSUE_FILE_NAME_TEMPLATE = "issue_<id>.json"
        private val SUBSCRIPTION_FILE_NAME_TEMPLATE = "subscription_<id>.json"
        private val APPLICATION_CONFIG_FILE_NAME = "application_config.json"
        private val CATEGORIES_FILE_NAME = "categories.json"
    }


    // Getters

    override fun getApplicationConfig(): Observable<ApplicationConfig> {
        // This block runs on each subscription, not when getApplicationConfig is called; it emits
        // at most one value and then either completes or ends with onError.
        return Observable.create {
            val f = applicationConfigFile

            if (!f.exists()) {
                it.onCompleted()
                return@create
            }

            try {
                val config = getCachedObject(f, ApplicationConfig::class.java)
                // A null result is skipped, so the stream completes with no value.
                if (config != null) {
                    it.onNext(config)
                }
            } catch (e: IOException) {
                // Returning here keeps onCompleted from following onError, which the Observable
                // contract does not allow.
                it.onError(e)
                return@create
            } catch (e: JsonParseException) {
                it.onError(e)
                return@create
            }

            it.onCompleted()
        }
    }

    /**
     * Follows the same flow as getApplicationConfig but reads library.json.
     */
    override fun getLibrary(): Observable<Library> {
        return Observable.create {
            val f = libraryFile

            if (!f.exists()) {
                it.onCompleted()
                return@create
            }

            try {
                val library = getCachedObject(f, Library::class.java)
                if (library != null) {
                    it.onNext(library)
                }
            } catch (e: IOException) {
                it.onError(e)
                return@create
            } catch (e: JsonParseException) {
                it.onError(e)
                return@create
            }

            it.onCompleted()
        }
    }

    override fun getIssues(ids: Collection<Long>): Observable<Collection<Issue>> {
        return Observable.create {
            // The list is presized to the id count; ids with no file are skipped, so the result
            // may be shorter.
            val issues = ArrayList<Issue>(ids.size)

            for (id in ids) {
                val f = getIssueFile(id)

                if (!f.exists()) {
                    continue
                }

                try {
                    val issue = getCachedObject(f, Issue::class.java)
                    if (issue != null) {
                        issues.add(issue)
                    }
                } catch (e: IOException) {
                    // A single unreadable or malformed issue file fails the whole request, and
                    // issues already read are dropped.
                    it.onError(e)
                    return@create
                } catch (e: JsonParseException) {
                    it.onError(e)
                    return@create
                }

            }

            // The collection is emitted only if at least one issue was found; for example, ids [1,
            // 2] with only issue_2.json on disk emit a one-item list, and with neither file the
            // stream just completes.
            if (!issues.isEmpty()) {
                it.onNext(issues)
            }

            it.onCompleted()
        }
    }

    /**
     * Mirrors getIssues for subscription files, with the same rules for skipping and failing.
     */
    override fun getSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>> {
        return Observable.create {
            val subscriptions = ArrayList<Subscription>(ids.size)

            for (id in ids) {
                val f = getSubscriptionFile(id)

                if (!f.exists()) {
                    continue
                }

                try {
                    val subscription = getCachedObject(f, Subscription::class.java)
                    if (subscription != null) {
                        subscriptions.add(subscription)
                    }
                } catch (e: IOException) {
                    it.onError(e)
                    return@create
                } catch (e: JsonParseException) {
                    it.onError(e)
                    return@create
                }

            }

            if (!subscriptions.isEmpty()) {
                it.onNext(subscriptions)
            }

            it.onCompleted()
        }
    }

    /**
     * Follows the same flow as getApplicationConfig but reads categories.json.
     */
    override fun getCategories(): Observable<Categories> {
        return Observable.create {
            val f = categoriesFile

            if (!f.exists()) {
                it.onCompleted()
                return@create
            }

            try {
                val categories = getCachedObject(f, Categories::class.java)
                if (categories != null) {
                    it.onNext(categories)
                }
            } catch (e: IOException) {
                it.onError(e)
                return@create
            } catch (e: JsonParseException) {
                it.onError(e)
                return@create
            }

            it.onCompleted()
        }
    }


    // Putters

    override fun putApplicationConfig(config: ApplicationConfig) {
        // Failures are only logged, so callers cannot tell whether the write happened, and a later
        // get may return an older value.
        try {
            val f = applicationConfigFile
            cacheObject(f, config)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to save config", e)
        } catch (e: JsonIOException) {
            Log.e(LOG_TAG, "Failed to save config", e)
        }

    }

    override fun putLibrary(library: Library) {
        try {
            val f = libraryFile
            cacheObject(f, library)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to save library", e)
        } catch (e: JsonIOException) {
            Log.e(LOG_TAG, "Failed to save library", e)
        }

    }

    override fun putIssues(issues: Collection<Issue>) {
        // Each issue has its own try, so a failed write is logged and the remaining issues are
        // still written.
        for (issue in issues) {
            try {
                val f = getIssueFile(issue.id)
                cacheObject(f, issue)
            } catch (e: IOException) {
                Log.e(LOG_TAG, "Failed to save issues", e)
            } catch (e: JsonIOException) {
                Log.e(LOG_TAG, "Failed to save issues", e)
            }

        }
    }

    override fun putSubscriptions(subscriptions: Collection<Subscription>) {
        // As in putIssues, one failed file does not stop the other subscriptions from being
        // written.
        for (subscription in subscriptions) {
            try {
                val f = getSubscriptionFile(subscription.id)
                cacheObject(f, subscription)
            } catch (e: IOException) {
                Log.e(LOG_TAG, "Failed to save subscriptions", e)
            } catch (e: JsonIOException) {
                Log.e(LOG_TAG, "Failed to save subscriptions", e)
            }

        }
    }

    override fun putCategories(categories: Categories) {

        try {
            val f = categoriesFile
            cacheObject(f, categories)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to save categories", e)
        } catch (e: JsonIOException) {
            Log.e(LOG_TAG, "Failed to save categories", e)
        }

    }


    // Housekeeping

    override fun clear() {
        try {
            // cleanDirectory deletes all files and subdirectories but keeps the directory itself,
            // so later puts can still write into it.
            FileUtils.cleanDirectory(mCacheDirectory)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Unable to clear cache", e)
        }

    }


    // Helpers

    private val applicationConfigFile: File
        get() = File(mCacheDirectory, APPLICATION_CONFIG_FILE_NAME)

    private val libraryFile: File
        get() = File(mCacheDirectory, LIBRARY_FILE_NAME)

    /**
     * Builds the path for one issue; a negative id keeps its minus sign, so -5 gives
     * issue_-5.json.
     */
    private fun getIssueFile(id: Long): File {
        return File(mCacheDirectory,
                ISSUE_FILE_NAME_TEMPLATE.replace("<id>", java.lang.Long.toString(id)))
    }

    private fun getSubscriptionFile(id: Long): File {
        return File(mCacheDirectory,
                SUBSCRIPTION_FILE_NAME_TEMPLATE.replace("<id>", java.lang.Long.toString(id)))
    }

    private val categoriesFile: File
        get() = File(mCacheDirectory, CATEGORIES_FILE_NAME)

    /**
     * Parses the whole file through Gson; use closes the reader even when parsing throws, and
     * FileReader decodes with the platform default charset.
     */
    private fun <T> getCachedObject(f: File, classOfT: Class<T>): T {
        BufferedReader(FileReader(f)).use {
            return mGson.fromJson(it, classOfT)
        }
    }

    private fun cacheObject(f: File, obj: Any) {
        // Passing false for append makes each write replace the file; use flushes and closes the
        // writer, which is what puts the buffered JSON on disk.
        BufferedWriter(FileWriter(f, false)).use { writer ->
            mGson.toJson(obj, writer)
        }
    }

}
