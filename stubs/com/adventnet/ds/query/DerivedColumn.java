// Stand-in for the maker's persistence layer (sub-query used as a criteria value). Written from the callers in src/main/java.
package com.adventnet.ds.query;

public class DerivedColumn {

	private final String name;
	private final SelectQuery subQuery;

	public DerivedColumn(String name, SelectQuery subQuery) {
		this.name = name;
		this.subQuery = subQuery;
	}

	public String getName() {
		return name;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}
