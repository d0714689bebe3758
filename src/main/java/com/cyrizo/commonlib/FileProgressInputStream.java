/*
 * Wraps a buffered file stream and counts bytes consumed by reads and skips, reporting the running
 * total as a whole percentage of the file length taken at construction. Every successful read or
 * skip calls the listener, even when the percentage has not changed. reset recomputes the count
 * from what the underlying stream still reports as available.
 */
package com.cyrizo.commonlib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

public class FileProgressInputStream extends FilterInputStream {
    private long bytesRead = 0;//the count of the byte readed
    private final ProgressListener listener;//the progress listener
    private long totalLength = 0;

    public FileProgressInputStream(File file, ProgressListener listener) throws FileNotFoundException {
        super(new BufferedInputStream(new FileInputStream(file)));
        this.totalLength = file.length();
        this.listener = listener;
    }

    private void notifyProgress(long bytesRead) {
        if (listener != null) {
            // Integer division: 512 of 2048 bytes reports 25.
            listener.onProgress((bytesRead * 100 / totalLength));
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        // After rewinding to the mark, the count is derived, for example 2048 total with 1536
        // available gives 512.
        bytesRead = totalLength - in.available();
    }

    @Override
    public int read() throws IOException {
        int data = in.read();
        // End of stream (-1) is neither counted nor reported.
        if (data >= 0) {
            notifyProgress(++bytesRead);
        }

        return data;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int readed = in.read(buffer);
        if (readed > 0) {
            bytesRead += readed;
            notifyProgress(bytesRead);
        }
        return readed;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int readed = in.read(buffer, offset, length);
        if (readed > 0) {
            bytesRead += readed;
            notifyProgress(bytesRead);
        }

        return readed;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        if (skipped > 0) {
            bytesRead += skipped;
            notifyProgress(bytesRead);
        }

        return skipped;
    }

    public interface ProgressListener {
        /**
         * Receives a whole-number percentage.
         */
        void onProgress(long progress);
    }
}
