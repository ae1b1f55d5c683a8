/*
 * Exercises the persistence layer against a fresh in-memory H2 database per test, with ImportRows
 * referring to ImportHistory by a generated key. addImport builds a parent row and its child rows
 * in one DataObject before any key exists, so every test relies on DataAccess.add filling that key
 * into the children. The tests then read back with criteria, joins, sorting, a range and a count.
 * They change rows through update and delete queries and through an edited DataObject. They also
 * check that a key taken from a row that was never added is refused.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Comparators are written as numbers, the way the product's callers write them. */
class DataAccessTest {

	/**
	 * Numbers each test's database, so rows added by one test never show in another;
	 * DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its connections close.
	 */
	private static final AtomicInteger DB = new AtomicInteger();

	@BeforeEach
	void database() throws Exception {
		RelationalAPI.getInstance().initialize("jdbc:h2:mem:persist" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1", "sa", "");
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// IMPORTID is auto-incremented, so a new Row has no value for it until DataAccess.add
			// writes the row.
			st.execute("CREATE TABLE ImportHistory (IMPORTID BIGINT AUTO_INCREMENT PRIMARY KEY, FILENAME VARCHAR(100), ENTITY VARCHAR(50), IMPORTEDTIME BIGINT)");
			st.execute("CREATE TABLE ImportRows (ROWID BIGINT AUTO_INCREMENT PRIMARY KEY, IMPORTID BIGINT REFERENCES ImportHistory(IMPORTID), STATUS VARCHAR(20))");
		}
	}

	/** Adds one history row and its rows in one DataObject; returns the history id. */
	private Long addImport(String fileName, String entity, long time, String... statuses) throws Exception {
		DataObject dobj = new WritableDataObject();
		Row history = new Row("ImportHistory");
		history.set("FILENAME", fileName);
		history.set("ENTITY", entity);
		// Set by position rather than name: the fourth column of the table is IMPORTEDTIME, and
		// the first test reads the value back from there.
		history.set(4, time);
		dobj.addRow(history);
		for (String status : statuses) {
			Row r = new Row("ImportRows");
			// The parent has no key yet, so this copies the parent's pending IMPORTID; add must
			// replace it with the generated key, as the first test checks with two child rows.
			r.set("IMPORTID", history.get("IMPORTID"));
			r.set("STATUS", status);
			dobj.addRow(r);
		}
		DataAccess.add(dobj);
		// Only valid after add has filled the key; on a row never added getLong throws
		// IllegalStateException, as the last test shows.
		return history.getLong("IMPORTID");
	}

	@Test
	void addResolvesGeneratedKeyInEveryReferringRowAndTellsListeners() throws Exception {
		List<String> changed = new ArrayList<>();
		// The listener receives the names of the tables a write changed, so one add of both tables
		// must report both.
		CacheManager.addTableListener(changed::add);
		Long id = addImport("plan.mpp", "project", 100L, "ok", "failed");
		assertNotNull(id);
		DataObject rows = DataAccess.get("ImportRows", new Criteria(Column.getColumn("ImportRows", "IMPORTID"), id, QueryConstants.EQUAL));
		assertEquals(2, rows.size("ImportRows"));
		// A null criteria reads the whole table; it holds one history row, so the first value is
		// this import's time.
		assertEquals(100L, DataAccess.get("ImportHistory", null).getFirstValue("ImportHistory", "IMPORTEDTIME"));
		assertTrue(changed.contains("ImportHistory") && changed.contains("ImportRows"));
	}

	@Test
	void selectWithCriteriaJoinSortAndRange() throws Exception {
		// Import a has three rows, b has none and c has one, which gives the totals asserted
		// below.
		Long a = addImport("a.MPP", "project", 10L, "ok", "ok", "failed");
		Long b = addImport("b.csv", "request", 20L);
		Long c = addImport("c.csv", "asset", 30L, "ok");
		SelectQuery q = new SelectQueryImpl(Table.getTable("ImportHistory"));
		q.addSelectColumn(Column.getColumn("ImportHistory", "*"));
		q.addSelectColumn(Column.getColumn("ImportRows", "*"));
		// The expected results show that history b, which has no rows, still comes back from this
		// join.
		q.addJoin(new Join("ImportHistory", "ImportRows", new String[] {"IMPORTID"}, new String[] {"IMPORTID"}, 1));
		// The two criteria together must select all three imports: mpp selects a although its name
		// is "a.MPP", and csv selects b and c.
		Criteria mpp = new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", 21, false);
		Criteria csv = new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", 13)
			.and(new Criteria(Column.getColumn("ImportHistory", "ENTITY"), new String[] {"request", "asset"}, 8))
			.and(new Criteria(Column.getColumn("ImportHistory", "IMPORTEDTIME"), 15L, 4));
		q.setCriteria(mpp.or(csv));
		// The false flag sorts descending, so the ids come back as c, b, a.
		q.addSortColumn(new SortColumn(Column.getColumn("ImportHistory", "IMPORTID"), false));
		DataObject all = DataAccess.get(q);
		List<Object> ids = new ArrayList<>();
		all.getRows("ImportHistory").forEachRemaining(r -> ids.add(r.get("IMPORTID")));
		assertEquals(List.of(c, b, a), ids);
		assertEquals(4, all.size("ImportRows"));
		// Filters the rows already in the DataObject without querying again: a has two "ok" rows.
		assertEquals(2, countOf(all.getRows("ImportRows", new Criteria(Column.getColumn("ImportRows", "IMPORTID"), a, QueryConstants.EQUAL)
			.and(Column.getColumn("ImportRows", "STATUS"), "ok", QueryConstants.EQUAL))));

		// Against the order c, b, a this range yields b alone; because b has no rows, the page
		// holds no ImportRows table.
		q.setRange(new Range(2, 1));
		DataObject page = DataAccess.get(q);
		assertEquals(b, page.getFirstValue("ImportHistory", "IMPORTID"));
		assertFalse(page.containsTable("ImportRows"));

		SelectQuery count = new SelectQueryImpl(Table.getTable("ImportRows"));
		Column cc = Column.getColumn("ImportRows", "ROWID").count();
		// The count column is aliased ROWID so its value is read back from the first ImportRows
		// row under that name, as an Integer.
		cc.setColumnAlias("ROWID");
		count.addSelectColumn(cc);
		count.setCriteria(new Criteria(Column.getColumn("ImportRows", "STATUS"), "failed", 1)
			.and(new Criteria(Column.getColumn("ImportRows", "IMPORTID"), new Long[] {b}, 9))
			.and(new Criteria(Column.getColumn("ImportRows", "ROWID"), 100L, 7)));
		assertEquals(Integer.valueOf(3), (Integer) DataAccess.get(count).getFirstRow("ImportRows").get("ROWID"));
	}

	private static int countOf(Iterator<Row> it) {
		int n = 0;
		// Advances the iterator without looking at the rows; an empty iterator gives 0.
		for (; it.hasNext(); it.next()) {
			n++;
		}
		return n;
	}

	@Test
	void updateAndDeleteThroughQueriesAndDataObject() throws Exception {
		Long a = addImport("a.csv", "request", 10L, "ok", "failed");
		Long b = addImport("b.csv", "request", 20L, "ok");
		UpdateQueryImpl uq = new UpdateQueryImpl("ImportRows");
		uq.setCriteria(new Criteria(Column.getColumn("ImportRows", "STATUS"), "failed", QueryConstants.EQUAL));
		uq.setUpdateColumn("STATUS", "retried");
		// Only a's second row is "failed", so exactly one row changes.
		assertEquals(1, DataAccess.update(uq));

		DataObject dobj = DataAccess.get("ImportHistory", new Criteria(Column.getColumn("ImportHistory", "IMPORTID"), a, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("ImportHistory");
		row.set("ENTITY", "problem");
		// The changed row is handed back with updateRow before DataAccess.update writes the
		// DataObject.
		dobj.updateRow(row);
		DataAccess.update(dobj);
		assertEquals("problem", DataAccess.get("ImportHistory", null).getValue("ImportHistory", "ENTITY",
			new Criteria(Column.getColumn("ImportHistory", "IMPORTID"), a, QueryConstants.EQUAL)));

		DeleteQueryImpl dq = new DeleteQueryImpl("ImportRows");
		// The join lets the criteria test the history's ENTITY, so only a's two rows, now under
		// "problem", are deleted.
		dq.addJoin(new Join("ImportRows", "ImportHistory", new String[] {"IMPORTID"}, new String[] {"IMPORTID"}, 2));
		dq.setCriteria(new Criteria(Column.getColumn("ImportHistory", "ENTITY"), "problem", QueryConstants.EQUAL));
		assertEquals(2, DataAccess.delete(dq));

		DataObject left = DataAccess.get("ImportRows", null);
		assertEquals(1, left.size("ImportRows"));
		assertEquals(b, left.getFirstRow("ImportRows").getLong("IMPORTID"));
		// Deleting through the DataObject removes b's last row once update writes it, leaving
		// ImportRows empty.
		left.deleteRow(left.getFirstRow("ImportRows"));
		DataAccess.update(left);
		assertTrue(DataAccess.get("ImportRows", null).isEmpty());
	}

	@Test
	void placeholderOfARowNotAddedIsRefused() {
		// The history row is never added, so the placeholder copied from it has no key to resolve,
		// and add of the child throws.
		Row history = new Row("ImportHistory");
		Row r = new Row("ImportRows");
		r.set("IMPORTID", history.get("IMPORTID"));
		DataObject dobj = new WritableDataObject();
		dobj.addRow(r);
		assertThrows(DataAccessException.class, () -> DataAccess.add(dobj));
		assertThrows(IllegalStateException.class, () -> history.getLong("IMPORTID"));
	}
}
