/*
 * Builds a JasperReports design in steps: the constructor declares the fill parameters, addFields
 * declares one Object field per column display name, and each add method sets one part of the
 * design from the ColumnData in the column details map. Every printed value is a Java expression
 * that calls the static text() or number() of this class at fill time, so formatting happens here
 * rather than in Jasper patterns. The names used in $F{} expressions must be declared through
 * addFields. getDesign comes last because it sizes the page from the declared fields.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.export.PdfExporterConfiguration;

/**
 * Lays out a tabular report as a JasperDesign: one field per column (named by its display name,
 * of class Object so any data source fits), a title with the organisation, title parameter,
 * creation time, date filter range and chart image, column labels, an optional group with its
 * summary rows, the detail rows, the report summary and the page footer. Values are shown through
 * {@link #text}: dates in the date format and the report's time zone, decimals through
 * DoubleFormat, nulls as the null replacement.
 *
 * Parameters the fill takes: title, fromdate and todate (milliseconds of the date filter), graph
 * (the chart as PNG bytes, anything else shows no chart) and REMOVE_PAGE_FOOTER ("true" leaves
 * the page numbers out).
 */
public class SetupReportPage {
	/**
	 * Page margin in points on each side; getDesign also subtracts it twice from the 842-point
	 * page width.
	 */
	private static final int MARGIN = 20;
	private static final int ROW = 18;
	/**
	 * Width of the caption column that startX() reserves when removeEmptyColumn is false; every
	 * column then starts this far to the right.
	 */
	private static final int LABEL_COLUMN = 70;

	/**
	 * Maps a column key to its ColumnData; every key handed to the add methods must be present, or
	 * column() throws.
	 */
	private final HashMap colDetails;
	private final JasperDesign design = new JasperDesign();
	/**
	 * Display names already declared, in order; addFields checks it so a name is declared once,
	 * and getDesign sums the page width from it.
	 */
	private final List<String> fieldNames = new ArrayList<String>();
	private String serverURL;
	private boolean linksDisabled = false;
	private boolean removeEmptyColumn = true;
	private String nullValue = "-";
	private String dateFormat = "dd/MM/yyyy hh:mm a";
	private String groupDateFormat = "dd/MM/yyyy";
	private String logo;
	private String dateFilterColumn;
	/**
	 * Column widths in points; width() chooses among them by the column's data type.
	 */
	private int sTextSize = 110, textSize = 200, dateSize = 80, timeSize = 120, numberSize = 70;
	private String createdOn = "Created on", count = "Count", sum = "Sum", avg = "Avg", min = "Min", max = "Max";
	private String reportSummary = "Report Summary", totalRecords = "Total records";
	/**
	 * Set by addGroupDetails and used as the reset group of group footer variables, so it must
	 * exist before summaryBand runs with a group reset.
	 */
	private JRDesignGroup group;
	/**
	 * Numbers the variables calc_0, calc_1 and so on, keeping names unique across the group footer
	 * and the report summary.
	 */
	private int variableIndex = 0;

	public SetupReportPage(HashMap colDetails) {
		this.colDetails = colDetails;
		design.setName("report");
		// Landscape with the A4 short side as height; the width is left to getDesign, which knows
		// the columns.
		design.setOrientation(OrientationEnum.LANDSCAPE);
		design.setPageHeight(595);
		design.setLeftMargin(MARGIN);
		design.setRightMargin(MARGIN);
		design.setTopMargin(MARGIN);
		design.setBottomMargin(MARGIN);
		// addParameter declares a checked JRException; the five names here are distinct, so a
		// failure is rethrown unchecked rather than widening the constructor.
		try {
			addParameter("title", String.class);
			addParameter("fromdate", Object.class);
			addParameter("todate", Object.class);
			addParameter("graph", Object.class);
			addParameter("REMOVE_PAGE_FOOTER", String.class);
		} catch (JRException e) {
			throw new IllegalStateException(e);
		}
	}

	private void addParameter(String name, Class<?> type) throws JRException {
		JRDesignParameter param = new JRDesignParameter();
		param.setName(name);
		param.setValueClass(type);
		design.addParameter(param);
	}

	// ------------------------------------------------------------------ settings

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	/** With true (the disableLink setting), columns with a URL are shown without their link. */
	public void displayHyperLink(boolean disableLink) {
		this.linksDisabled = disableLink;
	}

	/**
	 * With false, a leading column is kept for the captions of the summary rows (so the summary
	 * values sit under their columns); with true (the default) captions go into the value cells.
	 */
	public void removeEmptyColumn(boolean remove) {
		this.removeEmptyColumn = remove;
	}

	public void replaceNullValueAs(String nullValue) {
		this.nullValue = nullValue;
	}

	/** Format of date values (with time). */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/** Format of a date the rows are grouped by, and of the date filter range. */
	public void setGroupDateFormat(String groupDateFormat) {
		this.groupDateFormat = groupDateFormat;
	}

	/** Image file shown in the title; none for null or a missing file. */
	public void setLogo(String logo) {
		this.logo = logo;
	}

	/** Column widths of short text, long text, date, date with time and number values. */
	public void setFieldSize(int sText, int text, int date, int time, int number) {
		this.sTextSize = sText;
		this.textSize = text;
		this.dateSize = date;
		this.timeSize = time;
		this.numberSize = number;
	}

	/** The column (key of the column details) whose range the title shows. */
	public void setDateFilterColumn(String dateFilterColumn) {
		this.dateFilterColumn = dateFilterColumn;
	}

	public void setCreatedOni18nMessage(String message) {
		createdOn = message;
	}

	public void setCounti18nMessage(String message) {
		count = message;
	}

	public void setSumi18nMessage(String message) {
		sum = message;
	}

	public void setAvgi18nMessage(String message) {
		avg = message;
	}

	public void setMini18nMessage(String message) {
		min = message;
	}

	public void setMaxi18nMessage(String message) {
		max = message;
	}

	public void setReportSummaryi18nMessage(String message) {
		reportSummary = message;
	}

	public void setTotalRecordsi18nMessage(String message) {
		totalRecords = message;
	}

	// ------------------------------------------------------------------ values shown

	/**
	 * A value as the report shows it: nullValue for null; a date (Date, or milliseconds of a
	 * java.util.Date column) in the pattern and time zone; a decimal through DoubleFormat.
	 */
	public static String text(Object value, String dataType, String pattern, String nullValue, TimeZone timeZone, Locale locale) {
		// An empty string is treated like null, so both print the null replacement.
		if (value == null || "".equals(value)) {
			return nullValue;
		}
		// A number counts as a date only when the column type says java.util.Date: 0L of such a
		// column prints the epoch start in the given zone, while 0L of a Long column prints 0.
		if (value instanceof Date || ("java.util.Date".equals(dataType) && value instanceof Number)) {
			// A new formatter per call, since SimpleDateFormat instances can't be shared between
			// threads and the pattern differs per call; a null locale or zone falls back to the
			// JVM default.
			SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
			format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
			return format.format(value instanceof Date ? (Date) value : new Date(((Number) value).longValue()));
		}
		// The column type alone also sends a non-Double value, such as the String "2.5" of a
		// java.lang.Double column, through DoubleFormat by its text.
		if (value instanceof Double || value instanceof Float || "java.lang.Double".equals(dataType)) {
			return DoubleFormat.format(value.toString());
		}
		return value.toString();
	}

	/** A value as a number for the sums, averages, minimums and maximums; null when not one. */
	public static Double number(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			// Text is parsed after trimming, so " 12.5 " gives 12.5; non-numeric text gives null
			// instead of failing the fill.
			return value == null ? null : Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ layout

	private ColumnData column(Object key) {
		// Fails at design time with the key in the message, rather than with a
		// NullPointerException further on.
		ColumnData cd = (ColumnData) colDetails.get(key);
		if (cd == null) {
			throw new IllegalArgumentException("No column details for " + key);
		}
		return cd;
	}

	private int width(ColumnData cd) {
		String type = String.valueOf(cd.DATA_TYPE);
		if ("java.util.Date".equals(type)) {
			return timeSize;
		}
		if ("javax.lang.Text".equals(type)) {
			return textSize;
		}
		// Other java.lang types count as numbers: java.lang.Long gets numberSize (70 by default),
		// while java.lang.String, a null type and unknown types get sTextSize (110).
		if (type.startsWith("java.lang.") && !"java.lang.String".equals(type)) {
			return numberSize;
		}
		return sTextSize;
	}

	private int startX() {
		return removeEmptyColumn ? 0 : LABEL_COLUMN;
	}

	/**
	 * For example a date column and a Long column with the caption column kept give 70 + 120 + 70
	 * = 260.
	 */
	private int totalWidth(ArrayList keys) {
		int w = startX();
		for (Object key : keys) {
			w += width(column(key));
		}
		return w;
	}

	private static String literal(String text) {
		// Backslashes are escaped first so the ones added for quotes and newlines are not doubled;
		// a null text becomes the literal "null". For example a"b turns into "a\"b".
		return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static String ref(String kind, String name) {
		return "$" + kind + "{" + name + "}";
	}

	/** Java expression showing the value expression like text() does for the column. */
	private String shown(String valueExpr, ColumnData cd, String pattern) {
		// The fully qualified class name lets the compiled expression reach text() without
		// imports; REPORT_TIME_ZONE and REPORT_LOCALE are Jasper's built-in parameters, and text()
		// uses the JVM defaults when they are null. For a null column the type literal is "null",
		// so only Date values get date formatting.
		return SetupReportPage.class.getName() + ".text(" + valueExpr + ", " + literal(cd == null ? null : cd.DATA_TYPE) + ", " + literal(pattern) + ", "
				+ literal(nullValue) + ", $P{REPORT_TIME_ZONE}, $P{REPORT_LOCALE})";
	}

	private JRDesignTextField textField(String expression, int x, int y, int width, boolean bold) {
		JRDesignTextField tf = new JRDesignTextField();
		tf.setX(x);
		tf.setY(y);
		tf.setWidth(width);
		tf.setHeight(ROW);
		// Long values make the cell grow downward instead of being cut off at ROW.
		tf.setStretchWithOverflow(true);
		tf.setBold(bold);
		tf.setFontSize(9f);
		tf.setExpression(new JRDesignExpression(expression));
		return tf;
	}

	private JRDesignStaticText label(String text, int x, int y, int width) {
		JRDesignStaticText st = new JRDesignStaticText();
		st.setX(x);
		st.setY(y);
		st.setWidth(width);
		st.setHeight(ROW);
		st.setBold(true);
		st.setFontSize(9f);
		st.setText(text);
		return st;
	}

	private static JRDesignBand band(int height) {
		JRDesignBand band = new JRDesignBand();
		band.setHeight(height);
		return band;
	}

	/**
	 * Declares the fields of the columns (keys of the column details) and of the group column;
	 * language is the report's language (PDF document language).
	 */
	public void addFields(ArrayList keys, String groupKey, String language) throws JRException {
		ArrayList all = new ArrayList(keys);
		if (groupKey != null && colDetails.containsKey(groupKey) && !all.contains(groupKey)) {
			all.add(groupKey);
		}
		for (Object key : all) {
			String name = column(key).DISPLAY_NAME;
			if (!fieldNames.contains(name)) {
				JRDesignField field = new JRDesignField();
				field.setName(name);
				field.setValueClass(Object.class);
				design.addField(field);
				fieldNames.add(name);
			}
		}
		if (language != null) {
			design.setProperty(PdfExporterConfiguration.PROPERTY_TAG_LANGUAGE, language);
		}
	}

	/**
	 * The title band: organisation address, who generated it, the title, when it was created,
	 * the date filter range and, with graph, the chart image.
	 */
	public void addOrganization(String address, String generatedBy, boolean graph, Locale locale) {
		// Starts at height 0; y tracks the next free position and the final height is set once
		// every optional element is placed.
		JRDesignBand title = band(0);
		int y = 0;
		int width = 500;
		// The file is only checked at design time; the image expression holds the path literal,
		// which Jasper loads when filling.
		if (logo != null && new File(logo).isFile()) {
			JRDesignImage image = new JRDesignImage(design);
			image.setX(0);
			image.setY(0);
			image.setWidth(120);
			image.setHeight(40);
			image.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
			image.setExpression(new JRDesignExpression(literal(logo)));
			title.addElement(image);
			y = 44;
		}
		if (address != null && !address.isEmpty()) {
			title.addElement(textField(literal(address), 0, y, width, false));
			y += ROW;
		}
		if (generatedBy != null) {
			title.addElement(textField(literal(generatedBy), 0, y, width, false));
			y += ROW;
		}
		// The title sits 4 points lower and is 24 high, so advancing by 30 leaves 2 points under
		// it.
		JRDesignTextField titleField = textField("$P{title}", 0, y + 4, width, true);
		titleField.setFontSize(14f);
		titleField.setHeight(24);
		title.addElement(titleField);
		y += 30;
		// new java.util.Date() is evaluated at fill time, so the line shows when the report was
		// filled, in the report's time zone.
		title.addElement(textField(literal(createdOn + " ") + " + " + shown("new java.util.Date()", null, dateFormat), 0, y, width, false));
		y += ROW;
		if (dateFilterColumn != null && colDetails.containsKey(dateFilterColumn)) {
			JRDesignTextField range = textField(literal(column(dateFilterColumn).DISPLAY_NAME + ": ") + " + " + shown("$P{fromdate}", column(dateFilterColumn), groupDateFormat)
					+ " + \" - \" + " + shown("$P{todate}", column(dateFilterColumn), groupDateFormat), 0, y, width, false);
			// Prints when either bound is set; a missing bound prints the null replacement, so
			// with todate null and the default nullValue the text ends in " - -".
			range.setPrintWhenExpression(new JRDesignExpression("$P{fromdate} != null || $P{todate} != null"));
			range.setRemoveLineWhenBlank(true);
			title.addElement(range);
			y += ROW;
		}
		if (graph) {
			JRDesignImage chart = new JRDesignImage(design);
			chart.setX(0);
			chart.setY(y + 4);
			chart.setWidth(width);
			chart.setHeight(250);
			chart.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
			// The instanceof test keeps a graph value of another type from causing a cast failure;
			// such a value just shows no chart.
			chart.setExpression(new JRDesignExpression("$P{graph} instanceof byte[] ? new java.io.ByteArrayInputStream((byte[]) $P{graph}) : null"));
			chart.setPrintWhenExpression(new JRDesignExpression("$P{graph} instanceof byte[]"));
			chart.setRemoveLineWhenBlank(true);
			title.addElement(chart);
			// A 4-point gap, 250 points of chart and 4 more.
			y += 258;
		}
		title.setHeight(y + 6);
		design.setTitle(title);
	}

	private void addLabels(JRDesignBand band, ArrayList keys, int y) {
		// Labels use the same start and widths as addDetails, so they line up over the cells only
		// when both get the keys in the same order.
		int x = startX();
		for (Object key : keys) {
			ColumnData cd = column(key);
			band.addElement(label(cd.DISPLAY_NAME, x, y, width(cd)));
			x += width(cd);
		}
	}

	/** The page header; with columnLabels it holds the column labels (a report without a group). */
	public void addPageHeader(ArrayList keys, boolean columnLabels) {
		// Labels in the page header repeat on every page; a grouped report passes false, since
		// addGroupDetails puts them in each group header.
		if (columnLabels) {
			JRDesignBand header = band(ROW + 2);
			addLabels(header, keys, 0);
			design.setPageHeader(header);
		}
		JRDesignBand footer = band(ROW);
		JRDesignTextField page = textField("\"" + "Page \" + $V{PAGE_NUMBER}", 0, 0, 200, false);
		// Only the exact text "true" hides the page number; null or any other value, "TRUE"
		// included, keeps it.
		page.setPrintWhenExpression(new JRDesignExpression("!\"true\".equals($P{REMOVE_PAGE_FOOTER})"));
		footer.addElement(page);
		design.setPageFooter(footer);
	}

	/**
	 * Groups the rows by the column gc: the group header shows its value and the column labels;
	 * with summary the group footer shows the count, sum, average, minimum and maximum of the
	 * listed columns.
	 */
	public void addGroupDetails(ColumnData gc, ArrayList keys, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean summary) throws JRException {
		// The group breaks whenever the field value differs from the previous row's, so rows must
		// arrive sorted by this column for each value to appear once.
		group = new JRDesignGroup();
		group.setName("group");
		group.setExpression(new JRDesignExpression(ref("F", gc.DISPLAY_NAME)));
		// 42 points: the value line at y 2, the labels at ROW + 4 = 22, ending at 40.
		JRDesignBand header = band(2 * ROW + 6);
		header.addElement(textField(literal(gc.DISPLAY_NAME + ": ") + " + " + shown(ref("F", gc.DISPLAY_NAME), gc, groupDateFormat), 0, 2, Math.max(300, totalWidth(keys)), true));
		addLabels(header, keys, ROW + 4);
		((JRDesignSection) group.getGroupHeaderSection()).addBand(header);
		if (summary) {
			// Rows start at the band's top, and the variables reset at every group break.
			JRDesignBand footer = summaryBand(keys, cnt, sum, avg, min, max, ResetTypeEnum.GROUP, 0);
			if (footer != null) {
				((JRDesignSection) group.getGroupFooterSection()).addBand(footer);
			}
		}
		design.addGroup(group);
	}

	/**
	 * One row per calculation that has columns: the caption and the value under each listed
	 * column. Null when no column has a calculation.
	 */
	private JRDesignBand summaryBand(ArrayList keys, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, ResetTypeEnum reset, int top) throws JRException {
		// Each entry is columns, calculation and caption; rows follow this order, and a
		// calculation with a null or empty list gets no row.
		Object[][] calcs = { { cnt, CalculationEnum.COUNT, count }, { sum, CalculationEnum.SUM, this.sum }, { avg, CalculationEnum.AVERAGE, this.avg },
				{ min, CalculationEnum.LOWEST, this.min }, { max, CalculationEnum.HIGHEST, this.max } };
		JRDesignBand band = band(top);
		int y = top;
		for (Object[] calc : calcs) {
			ArrayList cols = (ArrayList) calc[0];
			if (cols == null || cols.isEmpty()) {
				continue;
			}
			if (!removeEmptyColumn) {
				band.addElement(label((String) calc[2], 0, y, LABEL_COLUMN));
			}
			int x = startX();
			// x advances for every column, with or without a value, so each value stays under its
			// own column.
			for (Object key : keys) {
				ColumnData cd = column(key);
				if (cols.contains(key)) {
					JRDesignVariable var = new JRDesignVariable();
					var.setName("calc_" + (variableIndex++));
					var.setCalculation((CalculationEnum) calc[1]);
					var.setResetType(reset);
					if (reset == ResetTypeEnum.GROUP) {
						// Relies on the group field, so addGroupDetails must have set it before
						// this call.
						var.setResetGroup(group);
					}
					// COUNT works on the raw field and counts rows whose value is not null; the
					// other calculations go through number(), where non-numeric text becomes null.
					if (calc[1] == CalculationEnum.COUNT) {
						var.setValueClass(Long.class);
						var.setExpression(new JRDesignExpression(ref("F", cd.DISPLAY_NAME)));
					} else {
						var.setValueClass(Double.class);
						var.setExpression(new JRDesignExpression(SetupReportPage.class.getName() + ".number(" + ref("F", cd.DISPLAY_NAME) + ")"));
					}
					design.addVariable(var);
					// Non-count results carry a java.lang.Double type so text() formats them
					// through DoubleFormat; counts print by toString.
					String value = shown(ref("V", var.getName()), calc[1] == CalculationEnum.COUNT ? null : doubleColumn(), dateFormat);
					// Without the caption column the caption goes into the cell, as in "Sum:
					// 12.5".
					band.addElement(textField(removeEmptyColumn ? literal(calc[2] + ": ") + " + " + value : value, x, y, width(cd), true));
				}
				x += width(cd);
			}
			y += ROW;
		}
		band.setHeight(y);
		// Null tells callers that no calculation had columns, so the group footer gets no band.
		return y == top ? null : band;
	}

	private static ColumnData doubleColumn() {
		ColumnData cd = new ColumnData();
		cd.DATA_TYPE = "java.lang.Double";
		return cd;
	}

	/** The summary at the report's end: its caption, the calculations and the record count. */
	public void addReportFooter(ArrayList keys, ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max) throws JRException {
		// Calculation rows start at 2 * ROW + 4 = 40, below the caption at y 4 and the record
		// count at y 22.
		JRDesignBand band = summaryBand(keys, cnt, sum, avg, min, max, ResetTypeEnum.REPORT, 2 * ROW + 4);
		if (band == null) {
			band = band(2 * ROW + 4);
		}
		band.addElement(label(reportSummary, 0, 4, 300));
		// REPORT_COUNT is Jasper's built-in count of the rows filled.
		band.addElement(textField(literal(totalRecords + ": ") + " + $V{REPORT_COUNT}", 0, ROW + 4, 300, false));
		design.setSummary(band);
	}

	/** The text shown instead of the report when there are no rows. */
	public void addNoDataMessage(String message) {
		JRDesignBand band = band(40);
		band.addElement(textField("$P{title}", 0, 0, 500, true));
		band.addElement(textField(literal(message), 0, ROW + 2, 500, false));
		design.setNoData(band);
		// Makes Jasper print the band above instead of an empty document when the data source has
		// no rows.
		design.setWhenNoDataType(WhenNoDataTypeEnum.NO_DATA_SECTION);
	}

	/** The detail rows: one cell per column; a column with a URL links to it. */
	public void addDetails(ArrayList keys) {
		JRDesignBand detail = band(ROW);
		int x = startX();
		for (Object key : keys) {
			ColumnData cd = column(key);
			JRDesignTextField tf = textField(shown(ref("F", cd.DISPLAY_NAME), cd, dateFormat), x, 0, width(cd), false);
			if (!linksDisabled && cd.URL != null && serverURL != null) {
				tf.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
				// The link is serverURL, then the column's URL, then the field value appended as
				// it is, so the column's URL must end where the value belongs.
				tf.setHyperlinkReferenceExpression(new JRDesignExpression(literal(serverURL + cd.URL) + " + " + ref("F", cd.DISPLAY_NAME)));
			}
			detail.addElement(tf);
			x += width(cd);
		}
		((JRDesignSection) design.getDetailSection()).addBand(detail);
	}

	/** The finished design, as wide as its columns need (at least an A4 page across). */
	public JasperDesign getDesign() {
		// The width comes from the declared fields, each matched back to the first ColumnData with
		// that display name, not from the keys given to addDetails.
		int columns = startX();
		for (String name : fieldNames) {
			for (Object cd : colDetails.values()) {
				if (name.equals(((ColumnData) cd).DISPLAY_NAME)) {
					columns += width((ColumnData) cd);
					break;
				}
			}
		}
		// At least 842 - 2 * 20 = 802 points, an A4 landscape width: columns of 110, 120 and 70
		// give 300, so the design stays 802 wide, while ten columns of 110 give 1100 and a page
		// 1140 wide.
		int width = Math.max(columns, 842 - 2 * MARGIN);
		design.setColumnWidth(width);
		design.setPageWidth(width + 2 * MARGIN);
		return design;
	}
}
