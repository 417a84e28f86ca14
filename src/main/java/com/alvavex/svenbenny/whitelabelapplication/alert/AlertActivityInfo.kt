/*
 * Carries an alert's title, message and button labels as int resource ids, plus a Bundle of
 * extras, in a Parcelable form that can travel in an Intent to an AlertActivity subclass. Builder
 * collects the values, build() makes the instance, and show() wraps it in an intent and starts the
 * given activity. On the receiving side the parcel is rebuilt through CREATOR and readFromParcel,
 * and subclasses read extras back with getExtra or getParcelableExtra.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.content.Context
import android.content.Intent

class AlertActivityInfo : Parcelable {
    var title = 0
        private set
    var message = 0
        private set
    var positiveButton = 0
        private set
    var negativeButton = 0
        private set
    private var mExtra: Bundle? = null

    private constructor() {}
    private constructor(source: Parcel) {
        readFromParcel(source)
    }

    class Builder {
        private var mTitle = 0
        private var mMessage = 0
        private var mPositiveButton = 0
        private var mNegativeButton = 0
        private val mExtra = Bundle()
        fun setTitle(title: Int): Builder {
            mTitle = title
            return this
        }

        fun setMessage(message: Int): Builder {
            mMessage = message
            return this
        }

        fun setPositiveButton(positiveButton: Int): Builder {
            mPositiveButton = positiveButton
            return this
        }

        fun setNegativeButton(negativeButton: Int): Builder {
            mNegativeButton = negativeButton
            return this
        }

        fun addExtraLong(key: String, extra: Long): Builder {
            mExtra.putLong(key, extra)
            return this
        }

        fun addParcelableExtra(key: String, `object`: Parcelable): Builder {
            mExtra.putParcelable(key, `object`)
            return this
        }

        fun build(): AlertActivityInfo {
            val result = AlertActivityInfo()
            result.title = mTitle
            result.message = mMessage
            result.positiveButton = mPositiveButton
            result.negativeButton = mNegativeButton
            // The builder's Bundle is handed over as is, so extras added to the same builder after
            // build() also appear in that result.
            result.mExtra = mExtra
            return result
        }

        fun show(c: Context, clazz: Class<out AlertActivity>) {
            val intent = Intent(c.applicationContext, clazz)
            intent.putExtra(AlertActivity.MESSAGE_NAME, build())
            // The application context is not an Activity, so starting an activity from it needs a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.applicationContext.startActivity(intent)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match readFromParcel exactly, since Parcel values are read back by
     * position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(title)
        dest.writeInt(message)
        dest.writeInt(positiveButton)
        dest.writeInt(negativeButton)
        dest.writeBundle(mExtra)
    }

    private fun readFromParcel(source: Parcel) {
        title = source.readInt()
        message = source.readInt()
        positiveButton = source.readInt()
        negativeButton = source.readInt()
        mExtra = source.readBundle()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getExtra(key: String): T {
        return mExtra!![key] as T
    }

    fun <T : Parcelable> getParcelableExtra(key: String, loader: ClassLoader): T? {
        // Setting the class loader first lets the Bundle rebuild app-defined Parcelable classes
        // such as ProductInfo; a missing key gives null.
        mExtra!!.classLoader = loader
        return mExtra!!.getParcelable(key)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlertActivityInfo> = object : Parcelable.Creator<AlertActivityInfo> {
            override fun createFromParcel(source: Parcel): AlertActivityInfo {
                return AlertActivityInfo(source)
            }

            override fun newArray(size: Int): Array<AlertActivityInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
