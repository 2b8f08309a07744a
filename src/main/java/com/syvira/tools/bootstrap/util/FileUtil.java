package com.syvira.tools.bootstrap.util;

import java.io.File;
import java.util.Arrays;

public class FileUtil {

	/**
	 * Builds the value of -Dloader.path from a patches folder: the absolute paths of the .jar
	 * files and folders directly inside it, in name order, joined with ",". Gives "" when the
	 * folder is missing or holds none of them.
	 */
	public static String preparePatchClassPath(File patchRootDir) {
		File[] entries = patchRootDir.listFiles(f -> f.isDirectory() || (f.isFile() && f.getName().endsWith(".jar")));
		if(entries == null) {
			return "";
		}
		Arrays.sort(entries);
		
		StringBuilder classPath = new StringBuilder();
		for(File entry : entries) {
			if(classPath.length() > 0) {
				classPath.append(',');
			}
			classPath.append(entry.getAbsolutePath());
		}
		return classPath.toString();
	}
}
