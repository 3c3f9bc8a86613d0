/*
 * Initializes ads and then the app's shared helpers once, when the application process starts.
 */
package com.renberen.applock;

import androidx.multidex.MultiDexApplication;

import app.config.AppHelper;

import util.AppInitializer;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.initAds(this);
        AppInitializer.init(this);
    }
}
