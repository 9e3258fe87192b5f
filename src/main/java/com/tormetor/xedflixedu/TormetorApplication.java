/*
 * Runs when the app process starts, before any activity, and applies one global configuration to
 * the CustomActivityOnCrash library with its crash screen turned off through enabled(false).
 */
package com.tormetor.xedflixedu;

import android.app.Application;

import cat.ereza.customactivityoncrash.config.CaocConfig;

public class TormetorApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        // Configure the crash activity library (disabled)
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .enabled(false)
                .showErrorDetails(false)
                .logErrorOnRestart(false)
                .minTimeBetweenCrashesMs(2000)
                .apply();
    }
}
