/*
 * Stores the application context when the host app starts, because MqttManager needs a context to
 * build its MqttAndroidClient before any connect.
 */
package com.example.uniplugin_module;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.dcloud.weex.AppHookProxy;

public class MqttApplication implements AppHookProxy {
    private static final String TAG = MqttApplication.class.getName();
    public static Context applicationContext = null;

    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "application is call");
        applicationContext = application.getApplicationContext();
    }
}
