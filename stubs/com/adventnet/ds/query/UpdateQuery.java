// Stand-in for the maker's persistence layer (update query). Written from the callers in src/main/java.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

	void setCriteria(Criteria criteria);

	void setUpdateColumn(String columnName, Object value);

	String getTableName();

	Criteria getCriteria();

	/** Column name (as written) to new value, in the order set. */
	Map<String, Object> getUpdateColumns();
}
