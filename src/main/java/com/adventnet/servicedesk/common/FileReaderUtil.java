/*
 * Reads a whole file as UTF-8 text into a StringBuilder, one line at a time.
 */
package com.adventnet.servicedesk.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads text files of the server home.
 */
public class FileReaderUtil {

	public File getFile(String filePath) {
		return new File(filePath);
	}

	public StringBuilder readFile(File file) throws Exception {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops \n, \r\n or \r, and each line gets a single \n back, so line ends
				// come out as \n and the last line always ends with one.
				content.append(line).append("\n");
			}
		}
		return content;
	}
}
