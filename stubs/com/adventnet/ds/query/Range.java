// Stand-in for the maker's persistence layer (row window of a query). Written from the callers in src/main/java.
package com.adventnet.ds.query;

/**
 * startIndex counts from 1 (ImportServlet's default start_index is 1); numOfRows rows are read.
 */
public class Range {

	private final int startIndex;
	private final int numOfRows;

	public Range(int startIndex, int numOfRows) {
		this.startIndex = startIndex;
		this.numOfRows = numOfRows;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumOfRows() {
		return numOfRows;
	}
}
