/* Stand-in for the Velmera ad SDK (outside code, an ad service): the SDK-wide state (application,
 * logger, init flag). */
package com.velmera.sdk;

import android.app.Application;

import com.velmera.media.Logger;

public class VelmeraSdkConfiguration {
    public static final VelmeraSdkConfiguration Instance = new VelmeraSdkConfiguration();
    private static volatile Application application;

    public final Logger logger = new Logger();
    private volatile boolean init;

    public static Application getApplication() {
        return application;
    }

    static void setApplication(Application app) {
        application = app;
    }

    public boolean isInit() {
        return init;
    }

    void setInit(boolean init) {
        this.init = init;
    }
}
