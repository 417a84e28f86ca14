package com.calravik.retail.android.internal.util;

public interface ChangeListener {
    void onChange();
}
