/*
 * Stand-in for the GDT ad SDK (outside code, an ad service): the SDK's side of a download
 * confirmation; the app answers it once, with the user's choice.
 */
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {

    /** The user agreed: the SDK starts the download. */
    void onConfirm();

    /** The user declined or left the dialog: the SDK drops the download. */
    void onCancel();
}
