/*
 * Collects chart values per series and category through add, summing repeats, and turns them into
 * the chart's JSON series with parse, which can fold the categories past a limit into one Others
 * category. Both collections keep first-seen order, so output order follows the order of the add
 * calls. parse also rewrites the shared category set, so getCategories shows the folded categories
 * only after parse has run.
 */
package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values of a chart with several series: a value per series (row) and category (column, the
 * x axis label), summed when the same pair comes again. Rows and categories keep the order they
 * first came in.
 */
public class MultiSeriesData {
	/**
	 * Maps each series name to its own map of category to summed value; a series holds only the
	 * categories it was given values for.
	 */
	private final Map<String, Map<String, Long>> rows = new LinkedHashMap<>();
	private final Set<String> categories = new LinkedHashSet<>();

	public void add(String row, String col, long value) {
		categories.add(col);
		rows.computeIfAbsent(row, r -> new LinkedHashMap<>()).merge(col, value, Long::sum);
	}

	/**
	 * The series as [{"seriesname": row, "data": [[category, value], ...]}, ...]. With limit 0 or
	 * more and more than limit + 1 categories, the first limit categories are kept and the rest
	 * are summed into one Others category (the categories change with them); a negative limit
	 * keeps all.
	 */
	public JSONArray parse(int limit, SDResourceBundle bnd) {
		Set<String> kept = categories;
		String others = null;
		// Folding happens only when it removes at least two categories. With limit 3, four
		// categories stay as they are, while five keep the first three and fold the last two. With
		// limit 0, two or more categories all go into Others.
		if (limit >= 0 && categories.size() > limit + 1) {
			try {
				others = bnd.getString("sdp.inventory.assethome.others");
			} catch (Exception e) {
				// A bundle without the key, or a bundle that fails, gives the English label
				// instead.
				others = "Others";
			}
			kept = new LinkedHashSet<>();
			for (String category : categories) {
				if (kept.size() == limit) {
					break;
				}
				kept.add(category);
			}
		}
		JSONArray series = new JSONArray();
		for (Map.Entry<String, Map<String, Long>> row : rows.entrySet()) {
			JSONArray data = new JSONArray();
			long rest = 0;
			boolean folded = false;
			for (String category : categories) {
				Long value = row.getValue().get(category);
				// A series that has no value for a category gets no point for it, not a zero.
				if (value == null) {
					continue;
				}
				if (kept.contains(category)) {
					data.put(new JSONArray().put(category).put(value.longValue()));
				} else {
					rest += value;
					folded = true;
				}
			}
			// A series gets an Others point only when it had a value in a folded category, so
			// series can differ in how many points they hold.
			if (folded) {
				data.put(new JSONArray().put(others).put(rest));
			}
			series.put(new JSONObject().put("seriesname", row.getKey()).put("data", data));
		}
		if (others != null) {
			// This runs after all series are built, because the loop above must still go through
			// the unfolded categories.
			categories.retainAll(kept);
			categories.add(others);
		}
		return series;
	}

	public Set<String> getCategories() {
		return categories;
	}
}
