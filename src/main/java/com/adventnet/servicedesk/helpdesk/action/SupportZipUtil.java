/*
 * Writes files and whole folder trees into an open zip stream. Each folder adds its name plus "/"
 * to the path of what lies below it. Only files become entries, so empty folders leave nothing in
 * the archive.
 */
package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects files for a support archive.
 */
public class SupportZipUtil {

	private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());

	/**
	 * Adds each file to the zip under its name, and each folder with its contents under the
	 * folder's name. Files that do not exist are left out.
	 */
	public static void zipRecursively(ZipOutputStream out, File[] files) throws IOException {
		// Top-level items start with an empty prefix, so a file sits at the zip root under its own
		// name.
		zipRecursively(out, files, "");
	}

	private static void zipRecursively(ZipOutputStream out, File[] files, String prefix) throws IOException {
		for (File file : files) {
			if (file.isDirectory()) {
				// listFiles returns null for a folder that cannot be read, and such a folder is
				// skipped.
				File[] children = file.listFiles();
				if (children != null) {
					// A folder "logs" holding "a.txt" gives the entry "logs/a.txt".
					zipRecursively(out, children, prefix + file.getName() + "/");
				}
			} else if (file.isFile()) {
				// ZipOutputStream refuses a second entry of the same name with a ZipException, so
				// two input files with one name end the run.
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				try (FileInputStream in = new FileInputStream(file)) {
					in.transferTo(out);
				}
				// The entry is closed after the file is copied and before the next putNextEntry;
				// closing only the file stream leaves the zip open for the caller.
				out.closeEntry();
			} else {
				logger.log(Level.FINE, "Skipping missing file {0}", file.getPath());
			}
		}
	}
}
