/* Stand-in for the Velmera ad SDK (outside code, an ad service): keeps the init config and runs
 * work queued until the SDK's init has ended. */
package com.velmera.sdk;

import com.velmera.media.VelmeraError;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class VelmeraSdkCore {
    private final List<Runnable> pending = new ArrayList<>();
    private final List<Consumer<VelmeraError>> pendingErrors = new ArrayList<>();
    private volatile VelmeraInitConfig initConfig;

    public VelmeraInitConfig getInitConfig() {
        return initConfig;
    }

    void setInitConfig(VelmeraInitConfig initConfig) {
        this.initConfig = initConfig;
    }

    public VelmeraSdkConfiguration getVelmeraSdkConfiguration() {
        return VelmeraSdkConfiguration.Instance;
    }

    public void runAfterSdkInitialized(Runnable action, Consumer<VelmeraError> onError) {
        synchronized (pending) {
            if (!VelmeraSdkConfiguration.Instance.isInit()) {
                pending.add(action);
                pendingErrors.add(onError);
                return;
            }
        }
        action.run();
    }

    /** Runs the queued work, or fails it with the init error. */
    void finishInit(VelmeraError error) {
        List<Runnable> actions;
        List<Consumer<VelmeraError>> errors;
        synchronized (pending) {
            actions = new ArrayList<>(pending);
            errors = new ArrayList<>(pendingErrors);
            pending.clear();
            pendingErrors.clear();
        }
        for (int i = 0; i < actions.size(); i++) {
            if (error == null) {
                actions.get(i).run();
            } else {
                errors.get(i).accept(error);
            }
        }
    }
}
