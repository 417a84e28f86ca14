// Stands in for GCM Network Manager's one-off task and its builder.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras);
    }

    public static class Builder {
        Class<? extends GcmTaskService> service;
        String tag;
        Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setExecutionWindow(long startSeconds, long endSeconds) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiredNetwork(int network) {
            return this;
        }

        public Builder setRequiresCharging(boolean charging) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
