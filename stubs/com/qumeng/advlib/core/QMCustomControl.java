/*
 * Stand-in for the Qumeng ad SDK (outside code, an ad service): the host's answers about which
 * device data the SDK may read itself, and the data it supplies instead. The defaults let the SDK
 * read everything itself and supply nothing.
 */
package com.qumeng.advlib.core;

import android.content.pm.PackageInfo;

import java.util.List;

public abstract class QMCustomControl {
    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseAppList() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseOaid() {
        return true;
    }

    public List<PackageInfo> getAppList() {
        return null;
    }

    public String getAndroidId() {
        return null;
    }

    public String getOaid() {
        return null;
    }

    public IQLocation getQLocation() {
        return null;
    }
}
