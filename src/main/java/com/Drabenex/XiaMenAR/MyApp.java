/*
 * Application subclass that adds no behaviour beyond the framework default.
 */
package com.Drabenex.XiaMenAR;

import android.app.Application;

public class MyApp extends Application
{

    public MyApp() { }

    public void onCreate() {
        super.onCreate();
    }
}
