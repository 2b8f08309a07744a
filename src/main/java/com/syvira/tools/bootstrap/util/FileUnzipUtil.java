package com.syvira.tools.bootstrap.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUnzipUtil {

	/**
	 * Writes every entry of the zip stream under destDir at its own path, making folders as
	 * needed and replacing files that are already there.
	 */
	public static void unzip(InputStream is, String destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry entry;
		while((entry = zis.getNextEntry()) != null) {
			File target = new File(destDir, entry.getName());
			if(entry.isDirectory()) {
				Files.createDirectories(target.toPath());
			} else {
				Files.createDirectories(target.getParentFile().toPath());
				Files.copy(zis, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			zis.closeEntry();
		}
	}
}
