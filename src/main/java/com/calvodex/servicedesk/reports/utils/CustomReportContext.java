package com.calvodex.servicedesk.reports.utils;

import net.sf.jasperreports.engine.SimpleReportContext;

/**
 * The report context handed to the exporters of a report run: named values (such as
 * isReportGeneration) that the export reads.
 */
public class CustomReportContext extends SimpleReportContext {
}
