/*
 * Tests the redis-backed sorted list views kept by AddUpdateDeleteForString and
 * AddUpdateDeleteForDateField. A view V consists of a list V_data of compressed row JSON and a
 * parallel id list V_data_ID. It also has one hash per sort value, holding the low and high index
 * of that value's rows, and a list V_<field>_uniqueValues. build writes these keys straight from
 * rows in the given order; the operations under test then add, move or delete one row. assertView
 * checks that ids, data, values and ranges still agree. All keys start with test9 and are removed
 * after the class.
 */
package com.calvodex.externalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import com.calvodex.servicedesk.server.SDStartupListener;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Views made in the running redis-server (started with the seeded RedisCache port and password).
 * A view is built from rows in stored order: an "asc" view holds its highest value first.
 */
class AddUpdateDeleteTest
{
	static final String ENTITY = "list_view_filter";
	/**
	 * The sort value of a name is its first character in lower case, so "Gamma" and "golf" share
	 * bucket "g" and an empty name gives "".
	 */
	static final Function<JSONObject, String> NAME_KEY = row -> StringUtils.left( row.getString( "name" ), 1 ).toLowerCase();
	/**
	 * The sort value of a date is the created_on value as text, or "-1" when created_on is JSON
	 * null.
	 */
	static final Function<JSONObject, String> CREATED_KEY = row -> row.isNull( "created_on" ) ? "-1" : row.getJSONObject( "created_on" ).get( "value" ).toString();
	static Jedis jedis;

	@BeforeAll
	static void connect() throws Exception
	{
		if ( System.getProperty( "sd.db.url" ) == null )
			System.setProperty( "sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1" );
		SDStartupListener.boot();
		jedis = ExternalCacheConnection.getInstance().getJedis();
		// getJedis gives null when it can't connect, so the class stops here before any test uses
		// the connection.
		assertNotNull( jedis, "redis-server must run on the seeded REDIS_PORT with the seeded password" );
	}

	@AfterAll
	static void release()
	{
		// Deletes every key the tests wrote, all of which use the test9 prefix, then gives the
		// pooled connection back.
		Set<String> keys = jedis.keys( "test9*" );
		if ( !keys.isEmpty() )
			jedis.del( keys.toArray( new String[0] ) );
		ExternalCacheConnection.getInstance().returnResource( jedis );
	}

	static JSONObject named( long id, String name )
	{
		return new JSONObject().put( "id", id ).put( "name", name );
	}

	static JSONObject created( long id, Long time )
	{
		return new JSONObject().put( "id", id ).put( "created_on", time == null ? JSONObject.NULL : new JSONObject().put( "value", time ) );
	}

	static void build( String view, String field, Function<JSONObject, String> key, JSONObject... rows ) throws Exception
	{
		// Clears any earlier view of the same name, so a rebuild starts from empty lists.
		Set<String> old = jedis.keys( view + "_*" );
		if ( !old.isEmpty() )
			jedis.del( old.toArray( new String[0] ) );
		List<String> uniqueValues = new ArrayList<String>();
		for ( int i = 0; i < rows.length; i++ )
		{
			// Data and ids are appended in step, so index i in both lists refers to row i.
			jedis.rpush( view + "_data", ExternalCacheUtil.compressString( rows[i].toString() ) );
			jedis.rpush( view + "_data_ID", rows[i].get( "id" ).toString() );
			String value = key.apply( rows[i] );
			// A value's low is set when it is first seen, and every row then moves high up. Rows
			// g, g at 1 and 2 end as low 1, high 2, so equal values must be adjacent in the rows
			// given.
			if ( !uniqueValues.contains( value ) )
			{
				uniqueValues.add( value );
				jedis.hset( view + "_" + value + "_setLowAndHighPositionOfSortedColumnValues", "low", "" + i );
			}
			jedis.hset( view + "_" + value + "_setLowAndHighPositionOfSortedColumnValues", "high", "" + i );
		}
		// Stores the distinct values, in first-seen order, as the view's unique values list.
		ExternalCacheDataUpdateUtil.updateUniqueValues( uniqueValues, view, jedis, field );
	}

	/** The ids in stored order; each row's data sits at its id's index, and each value's range holds exactly its rows. */
	static void assertView( String view, String field, Function<JSONObject, String> key, String ids ) throws Exception
	{
		// The whole id list is compared as one comma-joined string, for example "1,3,2,4".
		assertEquals( ids, String.join( ",", jedis.lrange( view + "_data_ID", 0, -1 ) ) );
		List<String> data = jedis.lrange( view + "_data", 0, -1 );
		Map<String, String> ranges = new HashMap<String, String>();
		String previous = null;
		for ( int i = 0; i < data.size(); i++ )
		{
			JSONObject row = new JSONObject( ExternalCacheUtil.uncompressString( data.get( i ) ) );
			// Each decompressed row must carry the id found at the same index of the expected
			// list.
			assertEquals( ids.split( "," )[i], row.get( "id" ).toString() );
			String value = key.apply( row );
			// A value may only reappear directly after itself; meeting it again after another
			// value means its rows are split.
			if ( !value.equals( previous ) )
				assertFalse( ranges.containsKey( value ), value + " split at " + i );
			// Builds "low-high": a run keeps its low and moves high to i, while a new value starts
			// as "i-i". For example, g at 1 and then 2 gives "1-1", then "1-2".
			ranges.put( value, ( value.equals( previous ) ? ranges.get( value ).split( "-" )[0] : "" + i ) + "-" + i );
			previous = value;
		}
		List<String> uniqueValues = jedis.lrange( view + "_" + field + "_uniqueValues", 0, -1 );
		// Compared as sets, so the order of the stored unique values is not checked here.
		assertEquals( new TreeSet<String>( ranges.keySet() ), new TreeSet<String>( uniqueValues ) );
		for ( String value : uniqueValues )
		{
			Map<String, String> range = jedis.hgetAll( view + "_" + value + "_setLowAndHighPositionOfSortedColumnValues" );
			// Each stored hash must match the observed range exactly.
			assertEquals( ranges.get( value ), range.get( "low" ) + "-" + range.get( "high" ), value );
		}
	}

	static void addNames( String order, String... expectedIds ) throws Exception
	{
		// The first letters are g, g, g, z, i and a: three names join an existing bucket and three
		// start new ones.
		String[] names = { "Ga", "Gz", "Gh", "zulu", "india", "apple" };
		for ( int i = 0; i < names.length; i++ )
		{
			// Ids 5 to 10 are added one at a time, and the view is checked after each add.
			AddUpdateDeleteForString.addDataToExternalCache( Map.of( "name", order ), jedis, "test9_" + order, named( 5 + i, names[i] ), ENTITY );
			assertView( "test9_" + order, "name", NAME_KEY, expectedIds[i] );
		}
	}

	// For a value already cached (in its bucket's middle and at either end) and a new one (before, between and after the others)
	@Test
	void stringAddKeepsAscendingAndDescendingOrder() throws Exception
	{
		// The stored order mike, golf, Gamma, charlie gives buckets m, g, g, c.
		build( "test9_asc", "name", NAME_KEY, named( 1, "mike" ), named( 2, "golf" ), named( 3, "Gamma" ), named( 4, "charlie" ) );
		// Within bucket g, the expected ids order rows by whole name, ignoring case: Gz, golf, Gh,
		// Gamma, Ga. So Ga goes after 3 and Gz before 2, and new buckets z, i and a take their
		// letter's place.
		addNames( "asc", "1,2,3,5,4", "1,6,2,3,5,4", "1,6,2,7,3,5,4", "8,1,6,2,7,3,5,4", "8,1,9,6,2,7,3,5,4", "8,1,9,6,2,7,3,5,4,10" );
		build( "test9_desc", "name", NAME_KEY, named( 4, "charlie" ), named( 3, "Gamma" ), named( 2, "golf" ), named( 1, "mike" ) );
		addNames( "desc", "4,5,3,2,1", "4,5,3,2,6,1", "4,5,3,7,2,6,1", "4,5,3,7,2,6,1,8", "4,5,3,7,2,6,9,1,8", "10,4,5,3,7,2,6,9,1,8" );
	}

	@Test
	void stringUpdateMovesRowToItsNewPlace() throws Exception
	{
		build( "test9_upd", "name", NAME_KEY, named( 1, "mike" ), named( 2, "golf" ), named( 3, "Gamma" ), named( 4, "charlie" ) );
		// Row 3 at index 2 goes from "Gamma" to "hotel" with key h. Bucket h falls between m and
		// g, so the row moves to index 1.
		AddUpdateDeleteForString.updateDataToExternalCache( "test9_upd", jedis, "name", Map.of( "name", "asc" ), 2, named( 3, "hotel" ), named( 3, "Gamma" ), "h" );
		assertView( "test9_upd", "name", NAME_KEY, "1,3,2,4" );
		// Row 1 at index 0 goes from "mike" to "Gb". Bucket m disappears, and within g the row
		// follows golf, giving 3,2,1,4.
		AddUpdateDeleteForString.updateDataToExternalCache( "test9_upd", jedis, "name", Map.of( "name", "asc" ), 0, named( 1, "Gb" ), named( 1, "mike" ), "g" );
		assertView( "test9_upd", "name", NAME_KEY, "3,2,1,4" );
	}

	// An empty name has the empty key, first in "asc" and last in "desc"; the row then moves on to a name
	@Test
	void stringEmptyValueIsAddedAndMoved() throws Exception
	{
		build( "test9_easc", "name", NAME_KEY, named( 1, "mike" ), named( 2, "charlie" ) );
		build( "test9_edesc", "name", NAME_KEY, named( 2, "charlie" ), named( 1, "mike" ) );
		for ( String order : new String[] { "asc", "desc" } )
		{
			boolean asc = order.equals( "asc" );
			AddUpdateDeleteForString.addDataToExternalCache( Map.of( "name", order ), jedis, "test9_e" + order, named( 3, "" ), ENTITY );
			assertView( "test9_e" + order, "name", NAME_KEY, asc ? "3,1,2" : "2,1,3" );
			// The index passed is the row's current place: 0 in asc and 2 in desc, where the empty
			// name was put.
			AddUpdateDeleteForString.updateDataToExternalCache( "test9_e" + order, jedis, "name", Map.of( "name", order ), asc ? 0 : 2, named( 3, "golf" ), named( 3, "" ), "g" );
			assertView( "test9_e" + order, "name", NAME_KEY, asc ? "1,3,2" : "2,3,1" );
		}
	}

	// A bucket of several rows shrinks and a bucket of one row goes; the buckets after them shift
	@Test
	void stringDeleteShrinksAndShiftsRanges() throws Exception
	{
		build( "test9_del", "name", NAME_KEY, named( 1, "mike" ), named( 2, "golf" ), named( 3, "Gamma" ), named( 4, "charlie" ) );
		// sortStringColumn returns the unique values list that the delete calls shrink in place.
		List<String> uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn( "test9_del", jedis, "name", "asc" );
		// Index 1 is golf; once it is removed, mike is at index 0 for the second delete.
		ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache( "test9_del", jedis, 1 );
		// Bucket g shrinks to Gamma alone. Removing mike then empties bucket m, which leaves
		// uniqueValues, and the buckets after it move down one index.
		AddUpdateDeleteForString.deleteOldValuesFromListAndChangePosition( jedis, uniqueValues, named( 2, "golf" ), "name", "test9_del" );
		ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache( "test9_del", jedis, 0 );
		AddUpdateDeleteForString.deleteOldValuesFromListAndChangePosition( jedis, uniqueValues, named( 1, "mike" ), "name", "test9_del" );
		assertEquals( List.of( "g", "c" ), uniqueValues );
		// The shrunk list reaches redis only through updateUniqueValues; without this call,
		// assertView would read the old values.
		ExternalCacheDataUpdateUtil.updateUniqueValues( uniqueValues, "test9_del", jedis, "name" );
		assertView( "test9_del", "name", NAME_KEY, "3,4" );
	}

	static void addDates( String order, String... expectedIds ) throws Exception
	{
		// 250 lies between the existing 300 and 200, 400 is a new highest value, and 200 joins an
		// existing bucket. null joins the undated "-1" bucket, and 50 is a new lowest date that
		// still sits before the undated rows in asc.
		Long[] times = { 200L, 400L, 250L, null, 50L };
		for ( int i = 0; i < times.length; i++ )
		{
			AddUpdateDeleteForDateField.addDataToExternalCache( Map.of( "created_on", order ), jedis, "test9_date" + order, created( 5 + i, times[i] ), ENTITY );
			assertView( "test9_date" + order, "created_on", CREATED_KEY, expectedIds[i] );
		}
	}

	@Test
	void dateAddKeepsOrderWithNullDates() throws Exception
	{
		// Undated row 4, keyed "-1", sits last in asc, where a value below every date would go.
		build( "test9_dateasc", "created_on", CREATED_KEY, created( 1, 300L ), created( 3, 200L ), created( 2, 200L ), created( 4, null ) );
		addDates( "asc", "1,5,3,2,4", "6,1,5,3,2,4", "6,1,7,5,3,2,4", "6,1,7,5,3,2,8,4", "6,1,7,5,3,2,9,8,4" );
		build( "test9_datedesc", "created_on", CREATED_KEY, created( 4, null ), created( 3, 200L ), created( 2, 200L ), created( 1, 300L ) );
		addDates( "desc", "4,5,3,2,1", "4,5,3,2,1,6", "4,5,3,2,7,1,6", "8,4,5,3,2,7,1,6", "8,4,9,5,3,2,7,1,6" );
	}

	// Row 2 becomes undated, row 1 moves from 300 to the new value 250, then the undated row 4 goes
	static void updateAndDeleteDates( String order, String... expectedIds ) throws Exception
	{
		String view = "test9_dateupd" + order;
		boolean asc = order.equals( "asc" );
		build( view, "created_on", CREATED_KEY, asc ? new JSONObject[] { created( 1, 300L ), created( 3, 200L ), created( 2, 200L ), created( 4, null ) } : new JSONObject[] { created( 4, null ), created( 3, 200L ), created( 2, 200L ), created( 1, 300L ) } );
		// Row 2 at index 2 loses its date. In asc it joins row 4 at the end (1,3,4,2); in desc it
		// joins row 4 at the start (4,2,3,1).
		AddUpdateDeleteForDateField.updateDataToExternalCache( view, jedis, "created_on", Map.of( "created_on", order ), 2, created( 2, null ), created( 2, 200L ), "-1" );
		assertView( view, "created_on", CREATED_KEY, expectedIds[0] );
		// Row 1 moves from 300 to the new value 250. It is still the highest date, so its position
		// holds while its bucket changes.
		AddUpdateDeleteForDateField.updateDataToExternalCache( view, jedis, "created_on", Map.of( "created_on", order ), asc ? 0 : 3, created( 1, 250L ), created( 1, 300L ), "250" );
		assertView( view, "created_on", CREATED_KEY, expectedIds[1] );
		// sortNumberColumn supplies the unique values for the date delete, as sortStringColumn
		// does for names.
		List<String> uniqueValues = ExternalCacheDataUpdateUtil.sortNumberColumn( view, jedis, "created_on", order );
		// Row 4 is at index 2 in asc (1,3,4,2) and at index 0 in desc (4,2,3,1).
		ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache( view, jedis, asc ? 2 : 0 );
		AddUpdateDeleteForDateField.deleteOldValuesFromListAndChangePosition( jedis, uniqueValues, created( 4, null ), "created_on", view );
		ExternalCacheDataUpdateUtil.updateUniqueValues( uniqueValues, view, jedis, "created_on" );
		assertView( view, "created_on", CREATED_KEY, expectedIds[2] );
	}

	@Test
	void dateUpdateAndDeleteMoveRanges() throws Exception
	{
		updateAndDeleteDates( "asc", "1,3,4,2", "1,3,4,2", "1,3,2" );
		updateAndDeleteDates( "desc", "4,2,3,1", "4,2,3,1", "2,3,1" );
	}
}
