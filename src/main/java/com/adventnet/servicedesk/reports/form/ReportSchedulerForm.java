/*
 * Holds the fields of a report schedule as posted. Each setter stores its value unchanged and each
 * getter returns it, with no parsing, defaults or checks, so whoever reads the form must handle
 * missing or malformed values.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A report schedule as the schedule page posts it: the report, how often and from when (startTime as yyyy-MM-dd HH:mm), the file type and the mail it goes out in.
 */
public class ReportSchedulerForm extends ActionForm {
	private Long reportId;
	private String scheduleType;
	/**
	 * Kept as the posted text; nothing here checks the yyyy-MM-dd HH:mm shape, so a reader parsing
	 * it must cope with blank or bad input.
	 */
	private String startTime;
	private String fileType;
	private String toAddress;
	private String subject;
	private String message;

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public String getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
