package com.calravik.retail.android.internal.compat.notification.remoteinput;

import android.os.Bundle;

class RemoteInputSupport {
    abstract static class RemoteInput {
        public abstract String getResultKey();

        public abstract CharSequence getLabel();

        public abstract CharSequence[] getChoices();

        public abstract boolean getAllowFreeInput();

        public abstract Bundle getExtras();

        interface Factory {
        }
    }
}
