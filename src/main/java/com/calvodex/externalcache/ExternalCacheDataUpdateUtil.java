/*
 * Maintains Redis lists for a cached view: the distinct values of each sort field, and the
 * parallel data and id lists. Sorting copies the stored distinct values and orders them with a
 * comparator that "asc" reverses, to match the order of the blocks in view_data.
 */
package com.calvodex.externalcache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * A cached view keeps the distinct values of each sort field in the list
 * view_sortField_uniqueValues. They are returned in the order of their blocks in view_data,
 * which holds an "asc" view from its highest value down and any other view from its lowest up.
 */
public class ExternalCacheDataUpdateUtil
{
	private static final String REMOVED_ENTRY = "__removed__";

	private ExternalCacheDataUpdateUtil()
	{
	}

	// An empty value ranks above every other
	public static List<String> sortStringColumn( String view, Jedis jedis, String sortField, String sortOrder )
	{
		Comparator<String> order = Comparator.comparing( String::isEmpty );
		// For {"b", "", "A"} the order is A, b, empty, and an "asc" view gets it reversed: empty,
		// b, A.
		return sortUniqueValues( view, jedis, sortField, sortOrder, order.thenComparing( String::compareToIgnoreCase ) );
	}

	public static List<String> sortNumberColumn( String view, Jedis jedis, String sortField, String sortOrder )
	{
		// Numeric order puts "9" before "10"; an entry that is not a whole number throws
		// NumberFormatException.
		return sortUniqueValues( view, jedis, sortField, sortOrder, Comparator.comparing( Long::valueOf ) );
	}

	private static List<String> sortUniqueValues( String view, Jedis jedis, String sortField, String sortOrder, Comparator<String> order )
	{
		List<String> uniqueValues = new ArrayList<String>( jedis.lrange( view + "_" + sortField + "_uniqueValues", 0, -1 ) );
		// The match is exact, so "ASC" or any other text keeps the unreversed order.
		uniqueValues.sort( sortOrder.equals( "asc" ) ? order.reversed() : order );
		return uniqueValues;
	}

	public static void updateUniqueValues( List<String> uniqueValues, String view, Jedis jedis, String sortField )
	{
		jedis.del( view + "_" + sortField + "_uniqueValues" );
		// Redis rejects RPUSH with no values, so an empty list leaves the key deleted.
		if ( !uniqueValues.isEmpty() )
			jedis.rpush( view + "_" + sortField + "_uniqueValues", uniqueValues.toArray( new String[0] ) );
	}

	// Redis removes list entries by value only, so the entry is first overwritten with a marker
	public static void removeViewIDsAndDataFromExternalCache( String view, Jedis jedis, int idPosition )
	{
		for ( String key : new String[] { view + "_data", view + "_data_ID" } )
		{
			// The same position is removed from both lists so data and ids stay aligned; later
			// entries shift down by one.
			jedis.lset( key, idPosition, REMOVED_ENTRY );
			jedis.lrem( key, 1, REMOVED_ENTRY );
		}
	}
}
