/*
 * Checks preparePatchClassPath: jars and folders sorted by name and comma-joined, other files
 * skipped, and "" for a missing folder.
 */
package com.syvira.tools.bootstrap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    Path tmp;

    @Test
    void patchClassPathListsJarsAndFoldersInNameOrder() throws Exception {
        Files.createDirectories(tmp.resolve("b-dir"));
        Files.writeString(tmp.resolve("c.jar"), "");
        Files.writeString(tmp.resolve("a.jar"), "");
        // a.txt is neither a jar nor a folder, so it must be left out; c.jar is written before
        // a.jar, so the order comes from sorting.
        Files.writeString(tmp.resolve("a.txt"), "");

        assertEquals(tmp.resolve("a.jar").toAbsolutePath() + "," + tmp.resolve("b-dir").toAbsolutePath() + ","
                + tmp.resolve("c.jar").toAbsolutePath(), FileUtil.preparePatchClassPath(tmp.toFile()));
        assertEquals("", FileUtil.preparePatchClassPath(tmp.resolve("missing").toFile()));
    }
}
