// Stands in for the maker's security framework (com.adventnet.iam.security): the rule an uploaded
// file is checked against (allowed extensions, size limit, EXIF removal for images).
package com.adventnet.iam.security;

import java.util.Set;

public class UploadFileRule {

	private final Set<String> allowedExtensions;
	private final long maxSizeInKB;
	private boolean removeExif = false;

	/**
	 * @param allowedExtensions lower-case extensions without the dot; null allows every type
	 * @param maxSizeInKB largest file accepted; 0 or less means no limit
	 */
	public UploadFileRule(Set<String> allowedExtensions, long maxSizeInKB) {
		this.allowedExtensions = allowedExtensions;
		this.maxSizeInKB = maxSizeInKB;
	}

	public void setRemoveExif(boolean removeExif) {
		this.removeExif = removeExif;
	}

	boolean isRemoveExif() {
		return removeExif;
	}

	boolean allowsFileName(String fileName) {
		if (allowedExtensions == null) {
			return true;
		}
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 && allowedExtensions.contains(fileName.substring(dot + 1).toLowerCase());
	}

	boolean allowsSize(long bytes) {
		return maxSizeInKB <= 0 || bytes <= maxSizeInKB * 1024;
	}
}
