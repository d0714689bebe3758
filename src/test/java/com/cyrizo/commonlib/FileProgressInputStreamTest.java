/*
 * Checks whole-percent progress from FileProgressInputStream over a 2048-byte file across reads,
 * skips and a mark and reset.
 */
package com.cyrizo.commonlib;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileProgressInputStreamTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsAndSkipsReportWholePercentagesAndResetRecounts() throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), new byte[2048]);
        List<Long> progress = new ArrayList<>();

        try (FileProgressInputStream in = new FileProgressInputStream(file, progress::add)) {
            in.read(new byte[512]);
            in.mark(4096);
            in.skip(512);
            in.reset();
            in.read(new byte[10], 0, 10);
            in.read();
            in.read(new byte[4096]);
            in.read();
        }
        // Trace: 512 bytes give 25, the skip reaches 1024 for 50, reset returns to 512, the
        // 10-byte read (522) and the single byte (523) round down to 25, the large read reaches
        // 2048 for 100, and the end-of-file read adds nothing.
        assertEquals(Arrays.asList(25L, 50L, 25L, 25L, 100L), progress);
    }
}
