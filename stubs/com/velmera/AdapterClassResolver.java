/* Stand-in for the Velmera ad SDK (outside code, an ad service): resolves the extra class that
 * the LM platform's adapter is built with, from the Application. */
package com.velmera;

import android.app.Application;

public final class AdapterClassResolver {
    private AdapterClassResolver() {
    }

    public static Class<?> resolve(Application application) {
        return application == null ? null : application.getClass();
    }
}
