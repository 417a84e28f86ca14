/*
 * Stores booleans as ints, writing 1 or 0, and reads any nonzero int as true.
 */
package com.alvavex.designd.library.util

import android.os.Parcel

fun Parcel.readBoolean(): Boolean = 0 != readInt()

fun Parcel.writeBoolean(value : Boolean) = writeInt(if (value){1} else {0})
