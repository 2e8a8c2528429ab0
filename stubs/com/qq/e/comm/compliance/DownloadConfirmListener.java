/*
 * Stand-in for the GDT ad SDK (outside code, an ad service): what the SDK calls before an app
 * download starts, so that the app can ask the user. infoUrl answers the download's details as
 * JSON; flags carry the SDK's display options (0x100: the download installs by itself when done).
 */
package com.qq.e.comm.compliance;

import android.app.Activity;

public interface DownloadConfirmListener {

    void onDownloadConfirm(Activity activity, int flags, String infoUrl, DownloadConfirmCallBack callBack);
}
