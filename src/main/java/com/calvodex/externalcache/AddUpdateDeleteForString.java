/*
 * Keeps a Redis-cached view in sorted order on string fields when a row is added or changed. Each
 * row is stored through ExternalCacheUtil.compressString in the list view_data, and its id sits at
 * the same index in view_data_ID. Each bucket key, the lowercased first character of the field
 * value, has a hash holding the low and high list indexes of its rows. Both public entry points
 * load the bucket keys, then either place the row inside an existing bucket by binary search or
 * open a new bucket, shift the ranges of the buckets after it, and save the key list.
 */
package com.calvodex.externalcache;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ListPosition;

public class AddUpdateDeleteForString
{
	private AddUpdateDeleteForString()
	{
	}

	/**
	 * Inserts the row into a bucket that already exists. It reads the bucket's range and reverses
	 * that slice, so the search sees it in the opposite order to the Redis list. The search result
	 * pos is then mapped back to the list index low + size - pos. Example: low 3, high 5, a slice
	 * of 3 rows and pos 1 give index 5, so the row goes just before the element at 5.
	 */
	private static void stringValueAlreadyInCachedView( Jedis jedis, String view, String newValue, JSONObject rowJSONObject, List<String> uniqueValues, String sortField, String sortOrder ) throws Exception
	{
		long low = Long.parseLong( jedis.hget( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low" ) );
		long high = Long.parseLong( jedis.hget( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high" ) );
		List<String> entityArray = jedis.lrange( view + "_data", low, high );
		Collections.reverse( entityArray );
		long positionToInsert = stringDataBinarySearch( entityArray, rowJSONObject, 0, entityArray.size() - 1, sortField, sortOrder );

		// An index one past the list's end has no element to insert before, so the row goes after
		// the element below it; pos 0 with the bucket at the list tail takes this path.
		if ( jedis.lindex( view + "_data", low + ( ( entityArray.size() ) - positionToInsert ) ) == null )
		{
			jedis.linsert( view + "_data", ListPosition.AFTER, jedis.lindex( view + "_data", ( low + ( ( entityArray.size() ) - positionToInsert ) - 1 ) ), ExternalCacheUtil.compressString( rowJSONObject.toString() ) );
			// view_data_ID gets the same insert at the same index, so ids stay aligned with their
			// rows.
			jedis.linsert( view + "_data_ID", ListPosition.AFTER, jedis.lindex( view + "_data_ID", ( low + ( ( entityArray.size() ) - positionToInsert ) - 1 ) ), rowJSONObject.get( "id" ).toString() );
		}
		else
		{
			jedis.linsert( view + "_data", ListPosition.BEFORE, jedis.lindex( view + "_data", low + ( ( entityArray.size() ) - positionToInsert ) ), ExternalCacheUtil.compressString( rowJSONObject.toString() ) );
			jedis.linsert( view + "_data_ID", ListPosition.BEFORE, jedis.lindex( view + "_data_ID", low + ( ( entityArray.size() ) - positionToInsert ) ), rowJSONObject.get( "id" ).toString() );
		}
		// The bucket grows by one at its high end; its low stays put because the row went inside
		// it.
		long highNewValue = Long.parseLong( jedis.hget( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high" ) );
		jedis.hset( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( highNewValue + 1 ) );
		// Shift the ranges of all values that come after the new value by one
		Boolean valueFind = false;
		// Only buckets listed after newValue are shifted. The flag is set after the test, so
		// newValue's own range, already grown, is not moved again.
		for ( String val : uniqueValues )
		{
			if ( valueFind )
			{
				low = Long.parseLong( jedis.hget( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low" ) );
				high = Long.parseLong( jedis.hget( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high" ) );
				jedis.hset( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf( low + 1 ) );
				jedis.hset( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( high + 1 ) );
			}
			if ( val.equals( newValue ) )
				valueFind = true;
		}
	}

	/**
	 * Opens a new single-row bucket for newValue. It walks uniqueValues for the first bucket the
	 * new key should precede, inserts the row at that bucket's low index, gives the new bucket
	 * that index, and moves that bucket and every later one up by one. With no such bucket the row
	 * goes after the last bucket, or becomes element 0 when there are no buckets. newValue is
	 * appended to the end of uniqueValues in every case.
	 */
	private static void stringValueNotInCachedView( Jedis jedis, String view, String newValue, List<String> uniqueValues, JSONObject rowJSONObject, String sortField, String sortOrder ) throws Exception
	{
		boolean findPositionToInsert = false;
		String lastCheckedSortColumnVlaue = null;

		long low;
		long high;
		int countNew = 0;
		for ( int j = 0; j < uniqueValues.size(); j++ )
		{
			String sortColumnValue = uniqueValues.get( j );
			if ( sortOrder.equals( "asc" ) )
			{
				// With asc, an empty newValue hits the very first bucket, so the empty key goes
				// before all the others.
				if ( newValue.equals( "" ) )
				{
					findPositionToInsert = true;
					countNew++;
				}
				else if ( !sortColumnValue.equals( "" ) && ( sortColumnValue.toLowerCase().compareTo( newValue.toLowerCase() ) < 0 ) && ( !findPositionToInsert ) )
				{
					// Otherwise asc places the row before the first non-empty bucket that compares
					// smaller, ignoring case. Example: with buckets m then c and newValue f, m is
					// not smaller but c is, so f takes c's low index and c moves up one.
					findPositionToInsert = true;
					countNew++;

				}
			}
			else
			{
				// With desc, an existing empty bucket is always a hit, so a new non-empty key goes
				// before it at the latest; a new empty key never hits and ends up after the last
				// bucket.
				if ( sortColumnValue.equals( "" ) )
				{
					findPositionToInsert = true;
					countNew++;
				}
				else if ( !newValue.equals( "" ) && ( sortColumnValue.toLowerCase().compareTo( newValue.toLowerCase() ) > 0 ) && ( !findPositionToInsert ) )
				{
					// Otherwise desc picks the first bucket that compares greater than newValue,
					// ignoring case.
					findPositionToInsert = true;
					countNew++;

				}
			}
			// After the first hit every remaining bucket comes through here. countNew is 1 only at
			// that first hit, which does the insert, and the increment below keeps it above 1 from
			// then on.
			if ( findPositionToInsert && countNew != 0 )
			{
				if ( countNew == 1 )
				{
					low = Long.parseLong( jedis.hget( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low" ) );
					high = Long.parseLong( jedis.hget( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high" ) );
					// Inserting before the element at low gives the new row index low and pushes
					// every later element up by one.
					jedis.linsert( view + "_data", ListPosition.BEFORE, jedis.lindex( view + "_data", low ), ExternalCacheUtil.compressString( rowJSONObject.toString() ) );
					jedis.linsert( view + "_data_ID", ListPosition.BEFORE, jedis.lindex( view + "_data_ID", low ), rowJSONObject.get( "id" ).toString() );
					jedis.hset( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf( low ) );
					jedis.hset( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( low ) );
					jedis.hset( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf( low + 1 ) );
					jedis.hset( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( high + 1 ) );
				}
				else
				{

					low = Long.parseLong( jedis.hget( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low" ) );
					high = Long.parseLong( jedis.hget( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high" ) );

					// Later buckets only shift, because the single inserted row sits in front of
					// them.
					jedis.hset( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf( low + 1 ) );
					jedis.hset( view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( high + 1 ) );

				}
				countNew++;
			}
			// The last key seen is kept for the case where no bucket qualifies.
			lastCheckedSortColumnVlaue = sortColumnValue;
		}
		if ( countNew != 0 )
		{
			uniqueValues.add( newValue );
		}

		if ( !findPositionToInsert )
		{
			if ( lastCheckedSortColumnVlaue != null )
			{
				high = Long.parseLong( jedis.hget( view + "_" + lastCheckedSortColumnVlaue + "_setLowAndHighPositionOfSortedColumnValues", "high" ) );
				// No bucket qualified, so the row goes right after the last bucket's final index,
				// and the new bucket is that single index, high + 1.
				jedis.linsert( view + "_data", ListPosition.AFTER, jedis.lindex( view + "_data", high ), ExternalCacheUtil.compressString( rowJSONObject.toString() ) );
				jedis.linsert( view + "_data_ID", ListPosition.AFTER, jedis.lindex( view + "_data_ID", high ), rowJSONObject.get( "id" ).toString() );
				jedis.hset( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf( high + 1 ) );
				jedis.hset( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( high + 1 ) );
				uniqueValues.add( newValue );
			}
			else
			{

				// With no buckets at all, lpush puts the row at index 0 and the new bucket covers
				// only 0.
				jedis.lpush( view + "_data", new String[] { ExternalCacheUtil.compressString( rowJSONObject.toString() ) } );
				jedis.lpush( view + "_data_ID", new String[] { rowJSONObject.get( "id" ).toString() } );
				jedis.hset( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf( 0 ) );
				jedis.hset( view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( 0 ) );
				uniqueValues.add( newValue );
			}
		}

	}

	// Finds the index in the given range at which the row should be inserted, using the id to order equal values
	private static int stringDataBinarySearch( List<String> array, JSONObject rowJSONObject, int low, int high, String sortField, String sortOrder ) throws Exception
	{

		// Returns low for an empty range. Values compare case-insensitively on the full field text,
		// not on the bucket key. Ties are ordered by id ascending in both sort orders, and the
		// walks below step over equal neighbours. Ids go through Integer.parseInt, so a
		// non-numeric id or one beyond int range throws NumberFormatException.
		if ( high < low )
		{
			return low;
		}
		int mid = low + ( high - low ) / 2;
		if ( sortOrder.equals( "asc" ) )
		{
			if ( high == low && high == array.size() )
			{
				return mid;
			}
			else if ( high == low && rowJSONObject.get( sortField ).toString().toLowerCase().compareTo( ( ( new JSONObject( ExternalCacheUtil.uncompressString( array.get( high ) ) ).get( sortField ) ).toString().toLowerCase() ) ) > 0 )
			{
				// A single element smaller than the row puts the row after it; a larger or equal
				// one falls through to the general case below, with mid equal to low.
				return mid + 1;
			}
			else
			{
				JSONObject midObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid ) ) );
				if ( rowJSONObject.get( sortField ).toString().toLowerCase().equals( ( midObject.get( sortField ).toString().toLowerCase() ) ) )
				{
					// When mid's id is smaller, the walk goes right past equal-text rows whose ids
					// the row's id is at least, then returns the slot after them; otherwise it
					// walks left past equal-text rows whose ids the row's id is at most. Example:
					// ids 3, 5, 9 under one text with mid at 5: id 6 stops before 9 and returns 2,
					// and id 4 stops at 3 and returns 1.
					if ( Integer.parseInt( midObject.get( "id" ).toString() ) < Integer.parseInt( rowJSONObject.get( "id" ).toString() ) )
					{
						// The empty object is only a placeholder: at the array end the loop's
						// first test fails before it is read.
						JSONObject newmidObject = new JSONObject();
						if ( mid + 1 != array.size() )
						{
							newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid + 1 ) ) );
						}
						while ( ( mid + 1 != array.size() ) && rowJSONObject.get( sortField ).toString().toLowerCase().equals( newmidObject.get( sortField ).toString().toLowerCase() ) && ( Integer.parseInt( rowJSONObject.get( "id" ).toString() ) >= Integer.parseInt( newmidObject.get( "id" ).toString() ) ) )
						{
							mid++;
							if ( mid + 1 != array.size() )
							{
								newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid + 1 ) ) );
							}
						}
						return mid + 1;
					}
					else
					{
						JSONObject newmidObject = new JSONObject();
						if ( mid - 1 != -1 )
						{
							newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid - 1 ) ) );
						}
						while ( ( mid - 1 != -1 ) && rowJSONObject.get( sortField ).toString().toLowerCase().equals( newmidObject.get( sortField ).toString().toLowerCase() ) && ( Integer.parseInt( rowJSONObject.get( "id" ).toString() ) <= Integer.parseInt( newmidObject.get( "id" ).toString() ) ) )
						{
							mid = mid - 1;
							if ( mid - 1 != -1 )
							{
								newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid - 1 ) ) );
							}
						}
						return mid;
					}

				}
				else if ( ( high == 1 ) && ( rowJSONObject.get( sortField ).toString().toLowerCase().compareTo( ( midObject.get( sortField ).toString().toLowerCase() ) ) > 0 ) )
				{
					// A range ending at index 1, with the row above mid, is settled without
					// recursing: one more comparison with the next element gives mid + 2 or mid +
					// 1. Example: with b, d, row c gives 1 and row e gives 2.
					JSONObject newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid + 1 ) ) );
					if ( ( array.size() - 1 >= mid + 1 ) && rowJSONObject.get( sortField ).toString().toLowerCase().compareTo( ( newmidObject.get( sortField ).toString().toLowerCase() ) ) > 0 )
					{
						return mid + 2;
					}
					else
					{
						return mid + 1;
					}
				}
				else if ( high == 1 )
				{
					// Here the row is not above mid in a range ending at 1, so it goes at mid; for
					// example, a before b, d returns 0.
					return mid;
				}
				else if ( ( midObject.get( sortField ).toString().toLowerCase().compareTo( rowJSONObject.get( sortField ).toString().toLowerCase() ) ) < 0 )
				{
					// Plain halving: when mid is smaller than the row the search moves right,
					// otherwise it moves left.
					return stringDataBinarySearch( array, rowJSONObject, mid + 1, high, sortField, sortOrder );
				}
				else
				{
					return stringDataBinarySearch( array, rowJSONObject, low, mid - 1, sortField, sortOrder );
				}
			}

		}
		else
		{
			// Descending mirror of the asc branch: each text comparison is flipped so larger
			// values come first, while the tie walk is the same code.
			if ( high == low && high == array.size() )
			{
				return mid;
			}
			else if ( high == low && rowJSONObject.get( sortField ).toString().toLowerCase().compareTo( ( ( new JSONObject( ExternalCacheUtil.uncompressString( array.get( high ) ) ).get( sortField ) ).toString().toLowerCase() ) ) < 0 )
			{
				return mid + 1;
			}
			else
			{
				JSONObject midObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid ) ) );
				if ( rowJSONObject.get( sortField ).toString().toLowerCase().equals( ( midObject.get( sortField ).toString().toLowerCase() ) ) )
				{
					if ( Integer.parseInt( midObject.get( "id" ).toString() ) < Integer.parseInt( rowJSONObject.get( "id" ).toString() ) )
					{
						JSONObject newmidObject = new JSONObject();
						if ( mid + 1 != array.size() )
						{
							newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid + 1 ) ) );
						}
						while ( ( mid + 1 != array.size() ) && rowJSONObject.get( sortField ).toString().toLowerCase().equals( newmidObject.get( sortField ).toString().toLowerCase() ) && ( Integer.parseInt( rowJSONObject.get( "id" ).toString() ) >= Integer.parseInt( newmidObject.get( "id" ).toString() ) ) )
						{
							mid++;
							if ( mid + 1 != array.size() )
							{
								newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid + 1 ) ) );
							}
						}
						return mid + 1;
					}
					else
					{
						JSONObject newmidObject = new JSONObject();
						if ( mid - 1 != -1 )
						{
							newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid - 1 ) ) );
						}
						while ( ( mid - 1 != -1 ) && rowJSONObject.get( sortField ).toString().toLowerCase().equals( newmidObject.get( sortField ).toString().toLowerCase() ) && ( Integer.parseInt( rowJSONObject.get( "id" ).toString() ) <= Integer.parseInt( newmidObject.get( "id" ).toString() ) ) )
						{
							mid = mid - 1;
							if ( mid - 1 != -1 )
							{
								newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid - 1 ) ) );
							}
						}
						return mid;
					}

				}
				else if ( ( high == 1 ) && ( rowJSONObject.get( sortField ).toString().toLowerCase().compareTo( ( ( midObject ).get( sortField ).toString().toLowerCase() ) ) < 0 ) )
				{
					// Desc example: with d, b, row c gives 1, row a gives 2, and row e falls to
					// the branch below and gives 0.
					JSONObject newmidObject = new JSONObject( ExternalCacheUtil.uncompressString( array.get( mid + 1 ) ) );
					if ( ( array.size() - 1 >= mid + 1 ) && rowJSONObject.get( sortField ).toString().toLowerCase().compareTo( ( newmidObject.get( sortField ).toString().toLowerCase() ) ) < 0 )
					{
						return mid + 2;
					}
					else
					{
						return mid + 1;
					}

				}
				else if ( high == 1 )
				{
					return mid;
				}
				else if ( ( midObject.get( sortField ).toString().toLowerCase().compareTo( rowJSONObject.get( sortField ).toString().toLowerCase() ) ) > 0 )
				{
					return stringDataBinarySearch( array, rowJSONObject, mid + 1, high, sortField, sortOrder );
				}
				else
				{
					return stringDataBinarySearch( array, rowJSONObject, low, mid - 1, sortField, sortOrder );
				}

			}
		}
	}

	/**
	 * Only fields whose type is "string" are handled. The bucket key is the lowercased first
	 * character of the value, and the empty key for an empty value. The updated keys are saved
	 * once per field.
	 */
	public static void addDataToExternalCache( Map<String, String> sortDetail, Jedis jedis, String view, JSONObject rowJSONObject, String entityName ) throws Exception
	{
		for ( String sortField : sortDetail.keySet() )
		{
			Field field = EntityFields.getFieldByName( Entity.getByName( entityName ), sortField );
			if ( field.getType().equals( "String".toLowerCase() ) )
			{
				// Example: "Printer" and "printer" both key bucket p.
				String newValue = StringUtils.left( rowJSONObject.get( sortField ).toString(), 1 ).toLowerCase();
				String sortOrder = sortDetail.get( sortField ).toString();
				List<String> uniqueValues = new ArrayList<String>();

				uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn( view, jedis, sortField, sortOrder );

				// A key already in the list has a range hash to insert into; any other key needs a
				// new bucket, which shifts the buckets after it.
				if ( uniqueValues.contains( newValue ) )
				{
					stringValueAlreadyInCachedView( jedis, view, newValue, rowJSONObject, uniqueValues, sortField, sortDetail.get( sortField ).toString() );
				}
				else
				{
					stringValueNotInCachedView( jedis, view, newValue, uniqueValues, rowJSONObject, sortField, sortDetail.get( sortField ).toString() );

				}
				// The save comes after the helper because the new-bucket path appends to
				// uniqueValues.
				ExternalCacheDataUpdateUtil.updateUniqueValues( uniqueValues, view, jedis, sortField );
			}
		}
	}

	/**
	 * Adjusts only the range hashes after a row of removedJsonObject's bucket has left the lists;
	 * the lists themselves are not touched here. The old bucket loses one from its high end, or is
	 * deleted when it held a single row, and each later bucket moves down one. Example: x 0..2, y
	 * 3..3, z 4..6 with a y row removed: y's hash is deleted, z becomes 3..5, and y leaves
	 * uniqueValues. A key not in the list changes nothing.
	 */
	public static void deleteOldValuesFromListAndChangePosition( Jedis jedis, List<String> uniqueValues, JSONObject removedJsonObject, String sortField, String view )
	{
		boolean findPosition = false;

		long low;
		long high;
		int count = 0;
		int deletedEntityValuePos = -1;
		// Builds the same lowercased first-character key that the add path uses.
		String oldValue = StringUtils.left( removedJsonObject.get( sortField ).toString().toLowerCase(), 1 );
		for ( int j = 0; j < uniqueValues.size(); j++ )
		{
			String val = uniqueValues.get( j );
			if ( val.equals( oldValue ) )
			{
				findPosition = true;
				count = 1;
			}
			if ( findPosition )
			{
				low = Long.parseLong( jedis.hget( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low" ) );
				high = Long.parseLong( jedis.hget( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high" ) );
				if ( low == high && count == 1 )
				{
					jedis.del( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues" );
					deletedEntityValuePos = j;
				}
				else if ( count == 1 )
				{
					jedis.hset( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( high - 1 ) );
				}
				else
				{
					jedis.hset( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf( low - 1 ) );
					jedis.hset( view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf( high - 1 ) );
				}
				count++;
			}
		}
		// The key is removed only after the loop, so the indexes j walks stay valid.
		if ( deletedEntityValuePos != -1 )
			uniqueValues.remove( deletedEntityValuePos );

	}

	/**
	 * Moves one changed row, for fieldToSort only. It drops the entry at idPosition, reloads the
	 * keys, shrinks the old row's bucket, then inserts rowJSONObject under newValue, which the
	 * caller supplies as the new bucket key. The ranges must be shrunk before the insert, because
	 * the insert helpers read them as list indexes and would otherwise be one off.
	 */
	public static void updateDataToExternalCache( String view, Jedis jedis, String fieldToSort, Map<String, String> sortDetail, int idPosition, JSONObject rowJSONObject, JSONObject removedJsonObject, String newValue ) throws Exception
	{
		ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache( view, jedis, idPosition );
		String sortOrder = sortDetail.get( fieldToSort ).toString();
		List<String> uniqueValues = new ArrayList<String>();
		uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn( view, jedis, fieldToSort, sortOrder );
		deleteOldValuesFromListAndChangePosition( jedis, uniqueValues, removedJsonObject, fieldToSort, view );
		if ( uniqueValues.contains( newValue ) )
		{
			stringValueAlreadyInCachedView( jedis, view, newValue, rowJSONObject, uniqueValues, fieldToSort, sortDetail.get( fieldToSort ).toString() );
		}
		else
		{
			stringValueNotInCachedView( jedis, view, newValue, uniqueValues, rowJSONObject, fieldToSort, sortDetail.get( fieldToSort ).toString() );

		}
		ExternalCacheDataUpdateUtil.updateUniqueValues( uniqueValues, view, jedis, fieldToSort );
	}
}
