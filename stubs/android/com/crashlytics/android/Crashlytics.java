// Stand-in for Crashlytics (not served by any registry here): a kit that reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private CrashlyticsCore core;

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            Crashlytics crashlytics = new Crashlytics();
            crashlytics.core = core;
            return crashlytics;
        }
    }
}
