/*
 * Builds a one-use JasperDesign for a matrix report, with an optional title band and a crosstab in
 * the summary band fed by the CUSTOM_DATA_SOURCE parameter. The setters must be called before
 * getJasperDesign or build, which read them while laying out. build declares the parameters and
 * then the title, and fills the shared dataset through field() while it creates the groups and the
 * measure. It attaches the dataset to the design only after every field is known. Group, cell and
 * header expressions are built as Java source text that calls the static helpers of
 * SetupReportPage.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.crosstabs.design.JRDesignCellContents;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabBucket;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabCell;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabColumnGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabRowGroup;
import net.sf.jasperreports.crosstabs.type.CrosstabTotalPositionEnum;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignDatasetRun;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.export.PdfExporterConfiguration;

/**
 * Lays out a matrix report as a JasperDesign: a title (organisation, who generated it, the title
 * parameter, creation time, the date filter range of fromdate1/todate1) and a crosstab of the rows
 * of the CUSTOM_DATA_SOURCE parameter, one row group (left column) and one column group (top
 * column), each cell the count, sum, average, minimum or maximum of the summary column, with
 * totals. Numbers are ordered by value, dates bucketed by day (yyyy-MM-dd). The title elements are as wide as the
 * marker widths (100000 to 100004) that the API report generator fits to the filled crosstab.
 */
public class SetupMatrixReportPage {
	/**
	 * Minimum cell height, and the height of one title line.
	 */
	private static final int ROW = 18;
	/**
	 * Width of the page column and of the crosstab; the page adds 40 for the two 20-point side
	 * margins.
	 */
	private static final int WIDE = 100010;

	/**
	 * Owned by the instance and changed by build, so one instance serves a single build; a second
	 * call would re-add the same parameters and the same dataset.
	 */
	protected final JasperDesign design = new JasperDesign();
	/**
	 * Collects one field per distinct column from field() and is added to the design at the end of
	 * build.
	 */
	private final JRDesignDataset dataset = new JRDesignDataset(false);
	/**
	 * Names already declared in the dataset, so a column used both as a group and as the summary
	 * still gets one field.
	 */
	private final List<String> fieldNames = new ArrayList<String>();
	private String createdOn = "Created on";
	private String total = "Total";
	private String nullValue = "-";
	private int cellWidth = 100;
	private int cellHeight = ROW;
	private String dateFormat = "dd/MM/yyyy hh:mm a";
	private String groupDateFormat = "dd/MM/yyyy";
	private String logo;
	private String address;
	private String generatedBy;
	private ColumnData dateFilterColumn;

	public void setCreatedOni18nMessage(String message) {
		createdOn = message;
	}

	public void setTotali18nMessage(String message) {
		total = message;
	}

	public void replaceNullValueAs(String nullValue) {
		this.nullValue = nullValue;
	}

	public void setCellWidth(int width) {
		cellWidth = width;
	}

	public void setCellHeight(int height) {
		// Clamps to ROW, so a request of 12 gives 18.
		cellHeight = Math.max(height, ROW);
	}

	/** Format of the creation time. */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/** Format of the date filter range. */
	public void setGroupDateFormat(String groupDateFormat) {
		this.groupDateFormat = groupDateFormat;
	}

	/** Image file shown in the title; none for null or a missing file. */
	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void addOrganization(String address, String generatedBy) {
		this.address = address;
		this.generatedBy = generatedBy;
	}

	/** The column whose date filter range the title shows; none for null. */
	public void setDateFilterColumn(ColumnData dateFilterColumn) {
		this.dateFilterColumn = dateFilterColumn;
	}

	/**
	 * The design of the simple matrix: rows by left, columns by top, cells the summaryType (count,
	 * sum, avg, min, max) of summary. custom is not used (the API reports pass null). A widget
	 * shows the crosstab alone.
	 */
	public JasperDesign getJasperDesign(ColumnData top, ColumnData left, ColumnData summary, String summaryType, Object custom, Locale locale, boolean isWidget) throws JRException {
		if (top == null || left == null) {
			throw new IllegalArgumentException("A matrix report needs its top and left columns");
		}
		List<ColumnData> rows = new ArrayList<ColumnData>();
		rows.add(left);
		List<ColumnData> columns = new ArrayList<ColumnData>();
		columns.add(top);
		List<String> buckets = new ArrayList<String>();
		buckets.add(null);
		return build(rows, columns, buckets, summary, summaryType, locale, isWidget);
	}

	private static String literal(String text) {
		// Escapes backslashes, quotes and newlines so the text can sit inside a generated
		// expression, for example a"b becomes "a\"b". A null argument becomes the text null
		// through String.valueOf.
		return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static String shown(String valueExpr, String dataType, String pattern, String nullValue) {
		// Builds the source of a call to SetupReportPage.text with the value expression, the
		// quoted type, pattern and null text, and two null arguments.
		return SetupReportPage.class.getName() + ".text(" + valueExpr + ", " + literal(dataType) + ", " + literal(pattern) + ", " + literal(nullValue) + ", null, null)";
	}

	private static JRDesignTextField textField(String expression, int x, int y, int width, int height, boolean bold) {
		JRDesignTextField tf = new JRDesignTextField();
		tf.setX(x);
		tf.setY(y);
		tf.setWidth(width);
		tf.setHeight(height);
		tf.setBold(bold);
		tf.setFontSize(9f);
		tf.setExpression(new JRDesignExpression(expression));
		return tf;
	}

	private static JRDesignCellContents cell(JRDesignElement element) {
		JRDesignCellContents contents = new JRDesignCellContents();
		contents.addElement(element);
		return contents;
	}

	private void parameter(String name, Class<?> type) throws JRException {
		JRDesignParameter param = new JRDesignParameter();
		param.setName(name);
		param.setValueClass(type);
		design.addParameter(param);
	}

	/** The field of the column in the crosstab's dataset, declared once. */
	private String field(ColumnData cd) throws JRException {
		// Checks by DISPLAY_NAME, so two columns with the same display name share one field.
		if (!fieldNames.contains(cd.DISPLAY_NAME)) {
			JRDesignField field = new JRDesignField();
			field.setName(cd.DISPLAY_NAME);
			// The field is declared as Object; conversion happens in the bucket and measure
			// expressions through SetupReportPage.
			field.setValueClass(Object.class);
			dataset.addField(field);
			fieldNames.add(cd.DISPLAY_NAME);
		}
		return "$F{" + cd.DISPLAY_NAME + "}";
	}

	private static boolean isNumber(ColumnData cd) {
		// Only these three type names count as numbers; every other type is bucketed as text.
		return "java.lang.Long".equals(cd.DATA_TYPE) || "java.lang.Integer".equals(cd.DATA_TYPE) || "java.lang.Double".equals(cd.DATA_TYPE);
	}

	/** The bucket of a column's value: numbers by value, the rest as text, dates by day, month or year (sortable). */
	private JRDesignCrosstabBucket bucket(ColumnData cd, String by) throws JRException {
		// A null or "date" setting gives yyyy-MM-dd and "month" gives yyyy-MM. The year comes
		// first, so text buckets sort in time order.
		String pattern = "month".equals(by) ? "yyyy-MM" : "year".equals(by) ? "yyyy" : "yyyy-MM-dd";
		JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
		// Numeric buckets hold Double values so they sort by value; everything else is formatted
		// text.
		bucket.setValueClassName(isNumber(cd) ? Double.class.getName() : String.class.getName());
		bucket.setExpression(new JRDesignExpression(isNumber(cd) ? SetupReportPage.class.getName() + ".number(" + field(cd) + ")" : shown(field(cd), cd.DATA_TYPE, pattern, nullValue)));
		return bucket;
	}

	/** The header of a group's value. */
	private JRDesignTextField header(ColumnData cd, String variable, int width, boolean bold) {
		// Numeric group values are formatted through text with an empty pattern. Text buckets are
		// already formatted strings and are shown as they are.
		return textField(isNumber(cd) ? shown(variable, "java.lang.Double", "", nullValue) : variable, 0, 0, width, cellHeight, bold);
	}

	/**
	 * y tracks the next free line. With no logo and an address, the address sits at 0 and the
	 * title at 22. The created line starts at 48 and the range at 66, and the band is 90 high.
	 */
	private void addTitle() {
		JRDesignBand title = new JRDesignBand();
		int y = 0;
		if (logo != null && new File(logo).isFile()) {
			JRDesignImage image = new JRDesignImage(design);
			image.setWidth(120);
			image.setHeight(40);
			image.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
			image.setExpression(new JRDesignExpression(literal(logo)));
			title.addElement(image);
			// The 40-point logo plus a 4-point gap.
			y = 44;
		}
		if (address != null && !address.isEmpty()) {
			title.addElement(textField(literal(address), 0, y, 100001, ROW, false));
			y += ROW;
		}
		JRDesignTextField titleField = textField("$P{title}", 0, y + 4, 100000, 24, true);
		titleField.setFontSize(14f);
		title.addElement(titleField);
		// The 24-point title, its 4-point offset and a 2-point gap.
		y += 30;
		if (generatedBy != null) {
			// Shares its line with the right-aligned creation time below it, so y is not advanced
			// here.
			title.addElement(textField(literal(generatedBy), 5, y, 100003, ROW, false));
		}
		// Concatenates the quoted label with the formatted current time; the null type reaches
		// text as the string null through literal.
		JRDesignTextField created = textField(literal(createdOn + " ") + " + " + shown("new java.util.Date()", null, dateFormat, nullValue), 0, y, 100004, ROW, false);
		created.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		title.addElement(created);
		y += ROW;
		if (dateFilterColumn != null) {
			JRDesignTextField range = textField(literal(dateFilterColumn.DISPLAY_NAME + ": ") + " + " + shown("$P{fromdate1}", dateFilterColumn.DATA_TYPE, groupDateFormat, nullValue)
					+ " + \" - \" + " + shown("$P{todate1}", dateFilterColumn.DATA_TYPE, groupDateFormat, nullValue), 0, y, 100002, ROW, false);
			range.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
			// The range line is printed when at least one bound is set, and a missing bound shows
			// as nullValue.
			range.setPrintWhenExpression(new JRDesignExpression("$P{fromdate1} != null || $P{todate1} != null"));
			title.addElement(range);
			y += ROW;
		}
		// Six points of space below the last line.
		title.setHeight(y + 6);
		design.setTitle(title);
	}

	/**
	 * The design: the row groups, the column groups (a date column bucketed by its entry of
	 * buckets: date, month, year) and the summaryType of summary in the cells.
	 */
	protected JasperDesign build(List<ColumnData> rows, List<ColumnData> columns, List<String> buckets, ColumnData summary, String summaryType, Locale locale, boolean isWidget) throws JRException {
		design.setName("matrix");
		design.setPageWidth(WIDE + 40);
		design.setColumnWidth(WIDE);
		design.setPageHeight(595);
		design.setLeftMargin(20);
		design.setRightMargin(20);
		design.setTopMargin(20);
		design.setBottomMargin(20);
		// Parameters are declared before any element whose expression refers to them.
		parameter("title", String.class);
		parameter("fromdate1", Object.class);
		parameter("todate1", Object.class);
		parameter("CUSTOM_DATA_SOURCE", JRDataSource.class);
		dataset.setName("matrixdata");
		if (locale != null) {
			// Tags the PDF output with the locale's language; a null locale leaves the property
			// unset.
			design.setProperty(PdfExporterConfiguration.PROPERTY_TAG_LANGUAGE, locale.getLanguage());
		}
		if (!isWidget) {
			addTitle();
		}

		JRDesignCrosstab crosstab = new JRDesignCrosstab(design);
		crosstab.setWidth(WIDE);
		// Design-time height of one header row and one cell row; the crosstab grows when filled.
		crosstab.setHeight(2 * cellHeight);
		JRDesignDatasetRun run = new JRDesignDatasetRun();
		run.setDatasetName(dataset.getName());
		// The crosstab reads its rows from the data source passed as CUSTOM_DATA_SOURCE, not from
		// the main report query.
		run.setDataSourceExpression(new JRDesignExpression("$P{CUSTOM_DATA_SOURCE}"));
		crosstab.getDesignDataset().setDatasetRun(run);
		// Row headers are at least 120 wide, so a cell width of 80 still gives 120-point row
		// headers.
		int headerWidth = Math.max(cellWidth, 120);
		for (int i = 0; i < rows.size(); i++) {
			JRDesignCrosstabRowGroup group = new JRDesignCrosstabRowGroup();
			group.setName("row" + i);
			group.setWidth(headerWidth);
			// Row groups always use the day pattern for dates; only column groups take a bucket
			// setting.
			group.setBucket(bucket(rows.get(i), null));
			group.setTotalPosition(CrosstabTotalPositionEnum.END);
			// $V{rowN} holds the bucket value of the group named rowN, so the name and the
			// variable must match.
			group.setHeader(cell(header(rows.get(i), "$V{row" + i + "}", headerWidth, false)));
			group.setTotalHeader(cell(textField(literal(total), 0, 0, headerWidth, cellHeight, true)));
			crosstab.addRowGroup(group);
		}
		for (int i = 0; i < columns.size(); i++) {
			JRDesignCrosstabColumnGroup group = new JRDesignCrosstabColumnGroup();
			group.setName("col" + i);
			group.setHeight(cellHeight);
			// The simple matrix passes a single null here, giving day buckets.
			group.setBucket(bucket(columns.get(i), buckets.get(i)));
			group.setTotalPosition(CrosstabTotalPositionEnum.END);
			group.setHeader(cell(header(columns.get(i), "$V{col" + i + "}", cellWidth, true)));
			group.setTotalHeader(cell(textField(literal(total), 0, 0, cellWidth, cellHeight, true)));
			crosstab.addColumnGroup(group);
		}
		JRDesignStaticText corner = new JRDesignStaticText();
		// Spans every row header and every column header, for example three row groups of 120 give
		// a corner 360 wide.
		corner.setWidth(headerWidth * rows.size());
		corner.setHeight(cellHeight * columns.size());
		corner.setBold(true);
		corner.setFontSize(9f);
		// Only the first row and first column names are shown, whatever the number of groups.
		corner.setText(rows.get(0).DISPLAY_NAME + " / " + columns.get(0).DISPLAY_NAME);
		crosstab.setHeaderCell(cell(corner));

		JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
		measure.setName("measure");
		// A null summary type falls back to count.
		String type = summaryType == null ? "count" : summaryType;
		// With no summary column, the count is over the field of the first row group.
		String value = field(summary != null ? summary : rows.get(0));
		if ("count".equals(type)) {
			measure.setValueClassName(Long.class.getName());
			measure.setCalculation(CalculationEnum.COUNT);
			// COUNT skips null values, so mapping a null field to null leaves empty rows out of
			// the count.
			measure.setValueExpression(new JRDesignExpression(value + " == null ? null : Long.valueOf(1L)"));
		} else {
			measure.setValueClassName(Double.class.getName());
			// Every type other than sum, avg and min, including max or an unknown value, becomes
			// HIGHEST.
			measure.setCalculation("sum".equals(type) ? CalculationEnum.SUM : "avg".equals(type) ? CalculationEnum.AVERAGE : "min".equals(type) ? CalculationEnum.LOWEST : CalculationEnum.HIGHEST);
			measure.setValueExpression(new JRDesignExpression(SetupReportPage.class.getName() + ".number(" + value + ")"));
		}
		crosstab.addMeasure(measure);
		JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
		cell.setWidth(cellWidth);
		cell.setHeight(cellHeight);
		// The display type follows the measure class: Long for count and Double otherwise.
		cell.setContents(cell(textField(shown("$V{measure}", "count".equals(type) ? "java.lang.Long" : "java.lang.Double", "", nullValue), 0, 0, cellWidth, cellHeight, false)));
		crosstab.addCell(cell);
		// Added last, after every field() call has declared its field.
		design.addDataset(dataset);

		JRDesignBand band = new JRDesignBand();
		band.setHeight(2 * cellHeight);
		band.addElement(crosstab);
		// The summary band prints once after all rows, so the crosstab follows the title a single
		// time.
		design.setSummary(band);
		return design;
	}
}
