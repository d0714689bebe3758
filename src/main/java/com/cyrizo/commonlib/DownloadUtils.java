/*
 * Downloads a URL into a file through a timestamped temporary copy, and separately fetches a URL's
 * body as text. downloadToFile does the work for both download entry points. It returns early for
 * a file that already exists, streams an HTTP 200 body into the temporary file while reporting
 * percentages, checks sizes against Content-Length, then copies the result into place. The finally
 * block requests deletion of the temporary file on every path. download passes a progress listener
 * through. downloadWithRetry calls without one and retries after 500 ms pauses while the returned
 * path is empty.
 */
package com.cyrizo.commonlib;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {
    // Result: {saved file path or "", message, elapsed milliseconds}
    @NonNull
    private static String[] downloadToFile(String requestUrl, String filePath, DownloadProgress downloadProgress) {
        // Every return, including the early rejections, reports elapsed time measured from this
        // point.
        long startTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(filePath)) {
            Logger.e("DU." + "下载地址为空，或者filePath为空：" + TextUtils.isEmpty(filePath));
            return new String[]{"", "DU.下载地址为空，或者filePath为空", Long.toString(System.currentTimeMillis() - startTime)};
        }

        // An existing file is returned as a success without checking its size or contacting the
        // server.
        if (FileUtils.isFileExists(filePath) && !filePath.endsWith("_Test.js")) {//如果存在则直接返回， 除了测试文件_Test.js可以覆盖重新下载
            Logger.e("DU." + "文件已存在：" + filePath + " url:" + requestUrl);
            return new String[]{filePath, "DU.文件已存在", Long.toString(System.currentTimeMillis() - startTime)};
        }

        // The temporary name only appends a suffix to filePath, so the parent directories created
        // here serve both files.
        FileUtils.makeParentDirs(filePath);
        // Writing under a separate name means an interrupted download never leaves a truncated
        // file at filePath; for example, a.js is written first as a.js_copy_ followed by the
        // current milliseconds.
        String randomFilePath = filePath + "_copy_" + System.currentTimeMillis();//tempfile

        Logger.d("DU." + "下载文件：" + requestUrl + " 随机保存路径：" + randomFilePath);

        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        File file = new File(randomFilePath);
        try {
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Connecting may take up to 10 s and each read may block up to 15 s; a timeout throws
            // and ends in the catch below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            // Only 200 is accepted; any other code, such as 206 or 404, returns a failure carrying
            // the server's message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                os = new FileOutputStream(file);
                // This is -1 when the server sends no length, and then the size checks below pass
                // for any size and no progress is reported.
                long completeLength = conn.getContentLengthLong();

                byte[] buff = new byte[4096];
                int len;
                // Holds the last whole percent reported, so the listener fires only when that
                // integer changes, not on every 4096-byte buffer.
                long lastWholePercent = 0;
                long pos = 0;
                while ((len = is.read(buff)) != -1) {
                    os.write(buff, 0, len);
                    if (downloadProgress != null && completeLength > 0) {
                        //进度处理方案：性能高的缺点是，点比较少。
                        pos += len;
                        // Example: with 1,000,000 bytes expected, after 60 buffers (245,760 bytes)
                        // this is 24, and a callback fires only if the last value was not 24.
                        long wholePercent = 100 * pos / completeLength;
                        if (wholePercent != lastWholePercent) {
                            lastWholePercent = wholePercent;

                            // The listener gets the fractional value, 24.576 in the example above.
                            float currentProgress = pos * 100f / completeLength;
                            downloadProgress.onProgress(currentProgress);
                        }
                    }
                }
                // The stream is flushed before the temporary file's size is measured below; it
                // stays open until finally.
                os.flush();

                // The temporary file must exist and hold at least Content-Length bytes; otherwise
                // failure is returned and finally removes it.
                if (!FileUtils.isFileExists(randomFilePath) || FileUtils.getFileSize(randomFilePath) < completeLength) {
                    String value = "DU.下载之后，判断文件不存在:" + randomFilePath;//下载之后，判断文件不存在
                    return new String[]{"", value, Long.toString(System.currentTimeMillis() - startTime)};
                }

                // Given the early return above, only a _Test.js target or one created meanwhile
                // can still exist here.
                FileUtils.deleteIfExists(filePath);
                // The copy's return value is only logged; success is decided by the existence and
                // size checks that follow.
                boolean copyFileSynchronizedResult = FileUtils.copyFileSynchronized(randomFilePath, filePath);
                Logger.d("DU.copyFileSynchronizedResult：" + copyFileSynchronizedResult);
                if (!FileUtils.isFileExists(filePath) || FileUtils.getFileSize(filePath) < completeLength) {
                    Logger.e("DU." + "下载之后，拷贝之后，判断文件不存在或者大小不对: url:" + requestUrl + " filePath:" + filePath + " exists:" + FileUtils.exists(filePath) + " size:" + FileUtils.getFileSize(filePath));
                    String fail = "DU.下载之后，拷贝之后，判断文件不存在或者大小不对:" + completeLength + ", size:" + FileUtils.getFileSize(filePath);
                    // A short or missing copy is deleted so no partial file stays at filePath.
                    FileUtils.deleteIfExists(filePath);
                    return new String[]{"", fail, Long.toString(System.currentTimeMillis() - startTime)};
                }
                Logger.d("DU." + "下载完成，且拷贝成功：" + filePath);
                return new String[]{filePath, "下载完成，且拷贝成功", Long.toString(System.currentTimeMillis() - startTime)};
            } else {
                // The temporary file was never opened on this path, because the FileOutputStream
                // is created only on 200.
                String msg = "DU." + "请求失败: code:" + responseCode + " msg:" + conn.getResponseMessage();
                return new String[]{"", msg, Long.toString(System.currentTimeMillis() - startTime)};
            }
        } catch (Throwable e) {
            Utils.logThrowable(e);
            String msg = "DU." + "出现异常：" + Utils.throwableToString(e);
            Logger.e("DU." + "出现异常：" + Utils.throwableToString(e) + " url:" + requestUrl);
            FileUtils.deleteFile(randomFilePath);
            return new String[]{"", msg, Long.toString(System.currentTimeMillis() - startTime)};
        } finally {
            // Streams are closed before the temporary file is deleted, on every path including the
            // returns inside try.
            Utils.closeAll(is, os);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable e) {
                    //ignore
                }
            }
            // The temporary file is removed even on success, because its content has already been
            // copied to filePath.
            FileUtils.deleteFile(randomFilePath);
        }
    }

    /**
     * Returns the body of a 200 response with lines joined and no separators, so "a\nb" becomes
     * "ab", decoded with the default charset. Returns "" for an empty URL, for any other status
     * and for any Throwable.
     */
    public static String fetchText(String requestUrl) {
        if (TextUtils.isEmpty(requestUrl)) {
            return "";
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
                // Closing the reader also closes is; finally closes it again.
                reader.close();

                return content.toString();
            } else {
                Logger.e("请求失败: responseCode:" + responseCode + " responseMessage:" + conn.getResponseMessage());
            }
        } catch (Throwable e) {
            Utils.logThrowable(e);
            Logger.e("出现异常：" + Utils.throwableToString(e) + " url:" + requestUrl);
        } finally {
            Utils.closeQuietly(is);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable e) {
                    //ignore
                }
            }
        }
        // Reached only after a non-200 response or an exception.
        return "";
    }

    /**
     * Always makes one attempt, then up to retryCount more while the path is empty. For example,
     * retryCount 2 allows at most 3 attempts with two 500 ms pauses. No progress listener is used.
     */
    @NonNull
    public static String[] downloadWithRetry(String requestUrl, String filePath, int retryCount) {
        long startTime = System.currentTimeMillis();
        String[] result = downloadToFile(requestUrl, filePath, null);
        if (retryCount > 0) {
            // The pre-decrement counts retries exactly: with 2, the test sees 1 and 0, which pass,
            // then -1, which stops.
            while (TextUtils.isEmpty(result[0]) && --retryCount >= 0) {
                Utils.sleep(500L);
                result = downloadToFile(requestUrl, filePath, null);
            }
            // Elapsed time is replaced by the total over all attempts and pauses; with retryCount
            // 0 or less, the single attempt's own time stays.
            result[2] = Long.toString(System.currentTimeMillis() - startTime);
        }
        return result;
    }

    public static String[] download(String requestUrl, String filePath, DownloadUtils.DownloadProgress listener) {
        return downloadToFile(requestUrl, filePath, listener);
    }

    /**
     * Called synchronously on the downloading thread, with a float percent of Content-Length.
     */
    public interface DownloadProgress {
        void onProgress(float percent);
    }
}
