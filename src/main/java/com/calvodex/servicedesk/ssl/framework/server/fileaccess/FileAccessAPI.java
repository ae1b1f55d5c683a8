/*
 * Gives one shared instance that wraps java.io and java.nio file operations on string paths; the
 * certificate import uses it to list, copy, create and delete files. Failures come back as false
 * or an empty list instead of exceptions, except in createNewFile, which passes IOException on.
 * Calls are independent of one another; the only state is the shared instance.
 */
package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File operations of the SSL certificate import and the custom trust stores.
 */
public class FileAccessAPI {

	private static FileAccessAPI fileAccessAPI = null;
	private static Logger logger = Logger.getLogger(FileAccessAPI.class.getName());

	private FileAccessAPI() {
	}

	public static FileAccessAPI getInstance() {
		if (fileAccessAPI == null) {
			fileAccessAPI = new FileAccessAPI();
		}
		return fileAccessAPI;
	}

	/**
	 * The paths of all files under the folder and its sub folders that the filter accepts (all
	 * files when the filter is null). A missing folder gives an empty list.
	 */
	public ArrayList<String> getFilesListWithRecursion(String folderPath, FileFilter filter) {
		ArrayList<String> filesList = new ArrayList<String>();
		// listFiles gives null for a missing path, a plain file or an unreadable folder, and each
		// of these yields an empty list.
		File[] children = new File(folderPath).listFiles();
		if (children != null) {
			for (File child : children) {
				// Folders are always descended into; they are never passed to the filter and never
				// listed themselves.
				if (child.isDirectory()) {
					filesList.addAll(getFilesListWithRecursion(child.getPath(), filter));
				} else if (filter == null || filter.accept(child)) {
					filesList.add(child.getPath());
				}
			}
		}
		return filesList;
	}

	/**
	 * Copies the file, replacing the destination and creating its folder. Returns false when the
	 * copy fails.
	 */
	public boolean copyFile(String sourcePath, String destinationPath) {
		try {
			File destination = new File(destinationPath);
			// A bare file name has no parent, so no folder is created for it.
			if (destination.getParentFile() != null) {
				destination.getParentFile().mkdirs();
			}
			Files.copy(new File(sourcePath).toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Unable to copy " + sourcePath + " to " + destinationPath, e);
			return false;
		}
	}

	public boolean deleteFile(String filePath) {
		// Returns false when the file is missing or cannot be deleted; a folder is deleted only
		// when it is empty.
		return new File(filePath).delete();
	}

	/**
	 * Creates an empty file, and its folder when missing.
	 */
	public boolean createNewFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Returns false when the file already exists, and leaves the existing file as it is.
		return file.createNewFile();
	}

	public boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public boolean createDirectory(String path) {
		// Returns false also when the folder already exists.
		return new File(path).mkdirs();
	}
}
