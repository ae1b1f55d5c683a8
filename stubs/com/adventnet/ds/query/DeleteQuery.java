// Stand-in for the maker's persistence layer (delete query). Written from the callers in src/main/java.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	String getTableName();

	List<Join> getJoins();

	Criteria getCriteria();
}
