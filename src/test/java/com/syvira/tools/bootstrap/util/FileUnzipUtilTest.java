/*
 * Checks unzip on a zip built in memory. The zip holds a directory entry, a file nested deeper
 * than any directory entry, and a file that overwrites a longer existing one.
 */
package com.syvira.tools.bootstrap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUnzipUtilTest {

    @TempDir
    Path tmp;

    @Test
    void unzipWritesNestedEntriesAndReplacesExistingFiles() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lib/"));
            // lib/deep has no entry of its own, so unzip must create it from the file's parent
            // path.
            zip.putNextEntry(new ZipEntry("lib/deep/new.jar"));
            zip.write("new".getBytes());
            zip.putNextEntry(new ZipEntry("old.txt"));
            zip.write("replaced".getBytes());
        }
        // The old content is longer than "replaced", so any leftover tail would show if the file
        // were not rewritten whole.
        Files.writeString(tmp.resolve("old.txt"), "old content, longer");

        FileUnzipUtil.unzip(new ByteArrayInputStream(bytes.toByteArray()), tmp.toString());

        assertTrue(Files.isDirectory(tmp.resolve("lib")));
        assertEquals("new", Files.readString(tmp.resolve("lib/deep/new.jar")));
        assertEquals("replaced", Files.readString(tmp.resolve("old.txt")));
    }
}
