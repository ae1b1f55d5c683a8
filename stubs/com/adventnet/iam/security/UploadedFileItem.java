// Stands in for the maker's security framework (com.adventnet.iam.security): one file of a
// multipart request, stored in a temporary file by the security filter, or refused with an error.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

	private final String fieldName;
	private final String fileName;
	private File uploadedFile;
	private long fileSize;
	private IAMSecurityException exception;

	UploadedFileItem(String fieldName, String fileName) {
		this.fieldName = fieldName;
		this.fileName = fileName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFileName() {
		return fileName;
	}

	public File getUploadedFile() {
		return uploadedFile;
	}

	public long getFileSize() {
		return fileSize;
	}

	/** The reason the file was refused, or null when it was stored. */
	public IAMSecurityException getException() {
		return exception;
	}

	void setUploadedFile(File uploadedFile, long fileSize) {
		this.uploadedFile = uploadedFile;
		this.fileSize = fileSize;
	}

	void setException(IAMSecurityException exception) {
		this.exception = exception;
	}
}
