package com.adventnet.servicedesk.reports.action;

/**
 * The request handler of the report pages. The CI history handler makes one per request; it
 * holds no state and does nothing on its own.
 */
public class ReportRequestHandler {
}
