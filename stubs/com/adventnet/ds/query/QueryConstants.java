// Stand-in for the maker's persistence layer (query constants). Written from the callers in src/main/java.
package com.adventnet.ds.query;

/**
 * Comparator numbers of {@link Criteria}, each worked out once from all its callers.
 */
public final class QueryConstants {

	public static final int EQUAL = 0; // column = value; a null value means IS NULL (TechnicianSpaceUtil OWNERID null check)
	public static final int NOT_EQUAL = 1; // column <> value; a null value means IS NOT NULL (I18NUtil "not English")
	public static final int GREATER_THAN = 4; // column > value (TechnicianSpaceUtil: notifications after the last view time)
	public static final int LESS_THAN = 7; // column < value (ReportConfig: CRITERIA_ID below 26)
	public static final int IN = 8; // column IN (array, collection or DerivedColumn sub-query)
	public static final int NOT_IN = 9; // column NOT IN (...) (ReportConfig: large-text columns drop "is"/"is not")
	public static final int NOT_ENDS_WITH = 13; // column does not end with value (ImportServlet: non-.mpp imports)
	public static final int ENDS_WITH = 21; // column ends with value, via LIKE '%value' (ImportServlet: .mpp imports)
	public static final int CONTAINS = 2; // column contains value, via LIKE '%value%' (used by the v3 rule package)
	public static final int STARTS_WITH = 3; // column starts with value, via LIKE 'value%' (used by the v3 rule package)

	private QueryConstants() {
	}
}
