package com.dalretra.android;

import com.evnenex.core.StringResources;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Worker thread that connects, writes the response body to the target file
 * and reports the download progress to the dialog.
 */
final class DownloadThread extends Thread {
    /**
     * Runs one download attempt and reports each outcome to the dialog through its state codes.
     */
    final DownloadActivity dialog;

    DownloadThread(DownloadActivity dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        // Try to open a connection first
        try {
            // Reconnects when there is no client, or state is 0 or 1.
            if (dialog.httpClient == null || dialog.state == 0 || dialog.state == 1) {
                dialog.connect();

                // A cancel or connect failure ends the attempt; a retry button appears only for a
                // WML response or state 1.
                if (dialog.cancelled || dialog.state == 1) {
                    if (dialog.wmlDetected) {
                        dialog.sendTextId(StringResources.getStringResourceId("connect_invalidate"));
                        dialog.sendButtonText(StringResources.getStringResourceId("connect_again"));
                    } else if (dialog.state == 1) {
                        dialog.sendTextId(StringResources.getStringResourceId("connect_failed"));
                        dialog.sendButtonText(StringResources.getStringResourceId("connect_again"));
                    }

                    if (dialog.notifyUi) {
                        dialog.show();
                    }

                    return;
                }
            }

            // Keeps track of how many bytes have been written.
            long totalLength = 0;
            long contentLength;

            // Create a stream for reading from the HTTP connection
            try {
                // Throws here when the response has no entity, which is then caught by the outer
                // handler.
                dialog.inputStream = dialog.response.getEntity().getContent();
                // get the http entity size
                contentLength = dialog.response.getEntity().getContentLength();
                // A length of -1 means the size is unknown, and the second loop handles it.
                dialog.contentLength = contentLength;

                DownloadActivity.LOG.debug("current download file total size:" + dialog.contentLength);

                dialog.sendNotificationText(dialog.title);

                dialog.sendTextId(StringResources.getStringResourceId("downloading"));
                dialog.sendButtonText(StringResources.getStringResourceId("downloading"));

                // Button 1 is the positive button, turned off while the transfer runs.
                dialog.disableButton(1);
            } catch (IOException e) {
                dialog.cancelDownload();

                dialog.sendTextId(StringResources.getStringResourceId("connect_invalidate"));
                dialog.sendButtonText(StringResources.getStringResourceId("connect_again"));
                // mark the current state as connection error
                dialog.state = 1;

                if (dialog.notifyUi) {
                    // give up control before showing next dialog state
                    Thread.yield();

                    // re-show the dialog with updated view states
                    dialog.show();
                }

                return;
            }

            // Try opening a file to save the incoming data
            try {
                // check available external storage memory size before download start.
                if (contentLength > 0 && !dialog.pluginMode) {
                    // StatFs 的方法通过反射调用，返回值按 Integer 或 Long 处理
                    try {
                        // 反射StatFs类
                        Class<?> statFsClass = Class.forName("android.os.StatFs");

                        // 初始化指定路径外部储存对象
                        Object statFsInstance = statFsClass.getConstructor(new Class[] {String.class})
                            .newInstance(new Object[] {dialog.externalDir});

                        // 反射调用方法获取存储块大小
                        Method isBlockSizeMethod = statFsClass.getMethod("getBlockSize", new Class[] {});

                        // 反射调用方法获取可用存储块数
                        Method isAvailableBlocksMethod = statFsClass.getMethod("getAvailableBlocks",
                            new Class[] {});

                        // 执行getBlockSize()函数
                        Object resObj = isBlockSizeMethod.invoke(statFsInstance, new Object[] {});

                        // 按类型得到存储块大小
                        long blockSize = 0;

                        // The reflected result may be boxed as Integer or Long; any other type
                        // leaves the size at 0.
                        if (resObj instanceof Integer) {
                            blockSize = ((Integer) resObj).intValue();
                        } else if (resObj instanceof Long) {
                            blockSize = ((Long) resObj).longValue();
                        }

                        long availableBlocks = 0;

                        // 执行getAvailableBlocks()函数
                        resObj = isAvailableBlocksMethod.invoke(statFsInstance, new Object[] {});

                        // 按类型得到可用存储块数
                        if (resObj instanceof Integer) {
                            availableBlocks = ((Integer) resObj).intValue();
                        } else if (resObj instanceof Long) {
                            availableBlocks = ((Long) resObj).longValue();
                        }

                        // check the available external storage space
                        if ((availableBlocks * blockSize) <= contentLength) {
                            if (dialog.notifyUi) {
                                dialog.sendTextId(
                                                                   StringResources.getStringResourceId("not_enough_storage"));
                                dialog.sendNotificationText(
                                                                   StringResources.getStringByKey("not_enough_storage"));
                                dialog.disableButton(1);
                                dialog.disableButton(2);

                                // Either way the dialog closes 2 s later: a shown one in onPluginShow.
                                dialog.pendingFinish = true;

                                if (dialog.isInBackGround()) {
                                    dialog.show();
                                } else {
                                    // wait a moment before finishing
                                    Thread.sleep(2000);
                                    dialog.finish();
                                }
                            }

                            dialog.cancelDownload();

                            return;
                        }
                    } catch (Exception e) {
                        // If the space check fails, the download still goes ahead.
                        DownloadActivity.LOG.debug("read external storage memory info failed!");
                    }
                }

                // Opens the file before any read, so a bad path fails before data is consumed.
                dialog.fileOutput = new FileOutputStream(dialog.filePath);
            } catch (FileNotFoundException e) {
                dialog.sendTextId(StringResources.getStringResourceId("storepath_invalidate"));
                dialog.disableButton(1);
                // State -1 gives the positive button no action.
                dialog.state = -1;

                // drop the output stream
                dialog.fileOutput = null;

                if (dialog.notifyUi) {
                    dialog.show();
                }

                return;
            }

            // Each read takes at most 50000 bytes.
            byte[] chunk = new byte[50000];
            int length = 0;

            // disable the download button
            dialog.disableButton(1);

            // Download the file until interrupted by user,
            // it is finished or a error occurs.
            if (contentLength > 0 && dialog.inputStream != null
                && dialog.fileOutput != null) {
                long downloadStartTime = System.currentTimeMillis();
                long timer = downloadStartTime;

                // Stops once the declared length is reached; a server that sends fewer bytes
                // ends the attempt as a failed download.
                while (totalLength < contentLength) {
                    if (dialog.aborted) {
                        break;
                    }

                    try {
                        length = dialog.inputStream.read(chunk, 0, chunk.length);

                        // accumulate the number of bytes that have been written
                        if (length != -1) {
                            totalLength += length;

                            dialog.downloadedBytes = totalLength;

                            // Write the downloaded data into the file
                            dialog.fileOutput.write(chunk, 0, length);
                        }

                        if (length == -1) {
                            throw new IOException("connection closed before the declared length");
                        }

                        // send the current download progress for ui display
                        // only update progress after every 0.1 seconds
                        if ((System.currentTimeMillis() - timer) > 100 || length == -1
                            || totalLength >= contentLength) {
                            // The elapsed time is at least 1 ms, so the speed division never
                            // divides by zero.
                            long currentDownloadSpan = Math.max(1L, System.currentTimeMillis()
                                - downloadStartTime);
                            // Speed in bytes per second. Example: 200000 bytes in 2000 ms gives
                            // 100000.
                            dialog.bytesWritten = (dialog.downloadedBytes * 1000)
                                / currentDownloadSpan;

                            // percentage of the total
                            float totalLengthKB = 0;
                            // Example: 250000 of 1000000 bytes gives 25000000 / 1000000 = 25
                            // percent.
                            totalLengthKB = (float) totalLength * 100.0f;

                            dialog.sendProgress((int) (totalLengthKB / contentLength));

                            // update the download progress text.
                            dialog.sendTextId(StringResources.getStringResourceId("downloading"));

                            // reset the timer
                            timer = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog.sendTextId(StringResources.getStringResourceId("download_failed"));
                        dialog.sendButtonText(StringResources.getStringResourceId("download_again"));
                        dialog.state = 4;
                        dialog.cancelDownload();

                        if (dialog.notifyUi) {
                            dialog.show();
                        }

                        return;
                    }
                }
            } else if ((contentLength == -1) && (dialog.inputStream != null)
                && (dialog.fileOutput != null)) {
                long downloadStartTime = System.currentTimeMillis();
                long timer = downloadStartTime;

                while (length != -1) {
                    if (dialog.aborted) {
                        break;
                    }

                    try {
                        length = dialog.inputStream.read(chunk, 0, chunk.length);

                        // accumulate the number of bytes that have been written
                        if (length != -1) {
                            totalLength += length;

                            dialog.downloadedBytes = totalLength;

                            // Write the downloaded data into the file
                            dialog.fileOutput.write(chunk, 0, length);
                        }

                        // only notify the Activity after every 0.1 seconds.
                        if ((System.currentTimeMillis() - timer) > 100 || length == -1) {
                            long currentDownloadSpan = Math.max(1L, System.currentTimeMillis()
                                - downloadStartTime);
                            dialog.bytesWritten = (dialog.downloadedBytes * 1000)
                                / currentDownloadSpan;

                            // -1 turns the progress bar off.
                            dialog.sendProgress(-1);

                            // update the download progress text.
                            dialog.sendTextId(StringResources.getStringResourceId("downloading"));

                            // reset the timer
                            timer = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog.sendTextId(StringResources.getStringResourceId("download_failed"));
                        dialog.sendButtonText(StringResources.getStringResourceId("download_again"));
                        dialog.state = 4;
                        dialog.cancelDownload();

                        if (dialog.notifyUi) {
                            dialog.show();
                        }

                        return;
                    }
                }
            }

            // An abort by the user counts as a failed download
            if (dialog.aborted) {
                // display text of download failure
                dialog.sendTextId(StringResources.getStringResourceId("download_failed"));
                dialog.sendButtonText(StringResources.getStringResourceId("download_again"));
                dialog.state = 4;
                dialog.cancelDownload();
            } else {
                try {
                    // Close the file
                    dialog.fileOutput.close();
                    dialog.inputStream.close();

                    // display text of download success
                    dialog.sendTextId(StringResources.getStringResourceId("downloaded"));

                    dialog.sendButtonText(StringResources.getStringResourceId("downloaded"));
                    dialog.disableButton(1);
                    dialog.state = 3;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                dialog.sendNotificationText(
                                                   StringResources.getStringByKey("download_f_save_path") + "\n"
                                                   + dialog.filePath);

                // A background dialog is brought back to show the result; otherwise the download
                // is finished.
                if (dialog.notifyUi && dialog.isInBackGround()) {
                    dialog.show();
                } else {
                    dialog.finishDownload();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
