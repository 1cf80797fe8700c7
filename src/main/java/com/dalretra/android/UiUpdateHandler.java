/*
 * Applies UI changes to the download dialog on the handler's thread, choosing the change by the
 * SET_TYPE string in the message bundle. Each update runs while holding the dialog's monitor and
 * ends with notify, so a thread waiting on the dialog can go on once the view has changed. The
 * progress text is built from the downloadedBytes, contentLength and bytesWritten fields, which
 * the download side sets before it posts.
 */
package com.dalretra.android;

import android.os.Handler;
import android.os.Message;

import com.evnenex.core.StringResources;

import java.text.DecimalFormat;

/**
 * Applies UI updates posted for the download dialog and wakes the waiting caller.
 */
final class UiUpdateHandler extends Handler {
    final DownloadActivity dialog;

    UiUpdateHandler(DownloadActivity dialog) {
        this.dialog = dialog;
    }

    public final void handleMessage(Message msg) {
        // Holding the monitor is required for dialog.notify below; calling notify without it
        // throws IllegalMonitorStateException.
        synchronized (dialog) {
            // Get type of UI update from message
            String updateType = msg.getData().getString("SET_TYPE");

            // A message with no SET_TYPE makes no change and only wakes a waiter.
            if (updateType == null) {
                dialog.notify();
            } else {
                if (updateType.equals("SET_PROGRESS")) {
                    int percent = msg.getData().getInt("PROGRESS_PERCENT");

                    if (dialog.progressBar != null) {
                        // "-1" disables the progressbar
                        if (percent == -1) {
                            dialog.progressBar.setEnabled(false);
                        } else {
                            dialog.progressBar.setEnabled(true);
                            // The download side sends totalLength*100/contentLength, so 512000 of
                            // 1024000 bytes arrives as 50.
                            dialog.progressBar.setProgress(percent);
                        }
                    }
                } else if (updateType.equals("SET_VIEWTEXT")) {
                    int textId = msg.getData().getInt("VIEW_TEXT");

                    if (dialog.notificationView != null) {
                        // Only the downloading text id gets byte counts appended; any other id is
                        // shown as it is.
                        if (textId == StringResources.getStringResourceId("downloading")) {
                            // the DecimalFormat is created once
                            if (dialog.decimalFormat == null) {
                                dialog.decimalFormat = new DecimalFormat("######.0");
                            }

                            StringBuffer progress = new StringBuffer(StringResources.getStringByKey("downloading"));

                            // A known length also keeps the percent division off zero. For
                            // example, downloadedBytes 512000, contentLength 1024000 and
                            // bytesWritten 102400 append "  500.0k/1000.0k  100.0k/s  50%". With
                            // no known length, only the downloaded size and the speed are shown.
                            if (dialog.contentLength > 0) {
                                // format the progress text to "xxxk/xxxk"
                                progress.append("  " + dialog.decimalFormat.format(dialog.downloadedBytes / 1024.0f) + "k/"
                                                + dialog.decimalFormat.format(dialog.contentLength / 1024.0f) + "k  "
                                                + dialog.decimalFormat.format(dialog.bytesWritten / 1024.0f)
                                                + "k/s  " + ((dialog.downloadedBytes * 100) / dialog.contentLength) + "%");
                            } else {
                                // format the progress text to "xxxk"
                                progress.append("  " + dialog.decimalFormat.format(dialog.downloadedBytes / 1024.0f) + "k  "
                                                + dialog.decimalFormat.format(dialog.bytesWritten / 1024.0f) + "k/s");
                            }

                            // set the progress text to dialog UI
                            dialog.notificationView.setText(progress.subSequence(0, progress.length()));
                        } else {
                            // setText with an int treats textId as a string resource id.
                            dialog.notificationView.setText(textId);
                        }
                    }
                } else if (updateType.equals("SET_BUTTONTEXT")) {
                    int buttonTextId = msg.getData().getInt("BUTTON_TEXT");

                    if (dialog.positiveButton != null) {
                        // Setting the button text also re-enables the positive button, undoing an
                        // earlier DISABLE_BUTTON.
                        dialog.positiveButton.setEnabled(true);
                        dialog.positiveButton.setText(buttonTextId);
                    }
                } else if (updateType.equals("SHOWDIALOG")) {
                    // nothing to update
                } else if (updateType.equals("DISABLE_BUTTON")) {
                    // which button to disable.
                    int buttonCode = msg.getData().getInt("BUTTON_CODE");

                    // Code 0 is the negative button, 1 the positive and 2 the background button;
                    // other codes do nothing, and a null button is skipped.
                    switch (buttonCode) {
                        case 0:

                            if (dialog.negativeButton != null) {
                                dialog.negativeButton.setEnabled(false);
                            }

                            break;
                        case 1:

                            if (dialog.positiveButton != null) {
                                dialog.positiveButton.setEnabled(false);
                            }

                            break;
                        case 2:

                            if (dialog.backgroundButton != null) {
                                dialog.backgroundButton.setEnabled(false);
                            }

                            break;
                        default:
                    }
                } else if (updateType.equals("SET_NOTIFICATION")) {
                    String notification = msg.getData().getString("VIEW_TEXT");

                    // A missing VIEW_TEXT is shown as empty text.
                    if (notification == null) {
                        notification = "";
                    }

                    dialog.infoBox.setText(notification);
                } else if (updateType.equals("INSTALL_PACKAGE")) {
                    dialog.installApk();
                    // Returns before notify, so this message wakes no waiter.
                    return;
                }

                // Every other type, including SHOWDIALOG and unknown types, ends here and wakes
                // one waiting thread.
                dialog.notify();
            }
        }
    }
}
