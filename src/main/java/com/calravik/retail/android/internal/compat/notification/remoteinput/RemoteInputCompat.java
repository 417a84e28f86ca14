/*
 * RemoteInputCompat is a RemoteInputSupport.RemoteInput subclass that exposes a result key, label,
 * choices, free-input flag and extras through final getters over private fields. A static
 * initializer picks one Impl variant from Build.VERSION.SDK_INT when the class is initialized and
 * keeps it in IMPL. CREATOR holds a shared factory instance.
 */
package com.calravik.retail.android.internal.compat.notification.remoteinput;

import android.os.Build;
import android.os.Bundle;

public class RemoteInputCompat extends RemoteInputSupport.RemoteInput {

    private String resultKey;

    private CharSequence label;

    private CharSequence[] choices;

    private boolean allowFreeInput;

    private Bundle extras;

    interface Impl {
    }

    static final class BaseImpl implements Impl {
    }

    static final class Api16Impl implements Impl {
    }

    static final class Api20Impl implements Impl {
    }

    private static final Impl IMPL;

    // Picks the implementation matching the running API level.
    static {
        // The checks run from the highest level down: level 20 and above gets Api20Impl, 16 to 19
        // gets Api16Impl, and anything lower gets BaseImpl. For example, level 18 fails the first
        // test and takes the second.
        if (Build.VERSION.SDK_INT >= 20) {
            IMPL = new Api20Impl();
        } else if (Build.VERSION.SDK_INT >= 16) {
            IMPL = new Api16Impl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    public static final RemoteInputSupport.RemoteInput.Factory CREATOR = new RemoteInputSupport.RemoteInput.Factory() {

    };

    @Override
    public final String getResultKey() {
        return resultKey;
    }

    @Override
    public final CharSequence getLabel() {
        return label;
    }

    @Override
    public final CharSequence[] getChoices() {
        // The stored array itself is returned, so changes a caller makes to it show through here.
        return choices;
    }

    @Override
    public final boolean getAllowFreeInput() {
        return allowFreeInput;
    }

    @Override
    public final Bundle getExtras() {
        return extras;
    }
}
