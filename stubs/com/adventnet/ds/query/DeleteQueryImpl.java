// Stand-in for the maker's persistence layer (delete query). Written from the callers in src/main/java.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

	private final String tableName;
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;

	public DeleteQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String getTableName() {
		return tableName;
	}

	public List<Join> getJoins() {
		return new ArrayList<Join>(joins);
	}

	public Criteria getCriteria() {
		return criteria;
	}
}
