/* Stand-in for the Qumeng ad SDK (outside code, an ad service): the init configuration. */
package com.qumeng.advlib.core;

import android.content.Context;

public final class QMConfig {
    private final Context context;
    private final QMCustomControl customControl;

    private QMConfig(Context context, QMCustomControl customControl) {
        this.context = context;
        this.customControl = customControl;
    }

    public Context getContext() {
        return context;
    }

    /** The host's control; a plain default one when the host set none. */
    public QMCustomControl getCustomControl() {
        return customControl;
    }

    public static final class Builder {
        private QMCustomControl customControl;

        public Builder customControl(QMCustomControl customControl) {
            this.customControl = customControl;
            return this;
        }

        public QMConfig build(Context context) {
            return new QMConfig(context == null ? null : context.getApplicationContext(),
                    customControl != null ? customControl : new QMCustomControl() { });
        }
    }
}
