/*
 * Keeps a Redis-cached view sorted by a numeric or date field while rows are added or changed.
 * Each view holds two parallel lists, "<view>_data" with compressed row JSON and "<view>_data_ID"
 * with row ids, kept aligned index by index. For every distinct sort value there is a hash
 * "<view>_<value>_setLowAndHighPositionOfSortedColumnValues" with the inclusive low and high list
 * index of that value's rows. Add and update flows load the distinct values with sortNumberColumn,
 * insert the row through one of two private paths that shift the ranges of later values, and save
 * the values with updateUniqueValues.
 */
package com.calvodex.externalcache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ListPosition;

public class AddUpdateDeleteForDateField {
	 private AddUpdateDeleteForDateField() {
    }
	
	 
	/**
	 * Handles a row whose sort value already has a range. The ids in that range are copied into
	 * entityIDArray in reverse order, and binarySearch's result is turned into the list index low
	 * + (length - position). Example: low 4, high 6, three ids and position 1 give index 6; the
	 * row is inserted before index 6, and high becomes 7.
	 */
	private static void dateFieldValueAlreadyInCachedView(Jedis jedis, String view, String newValue, JSONObject rowJSONObject,List<String> uniqueValues, String sortField, String sortOrder) throws Exception
    {
		// update data and data ID
		long low = Long.parseLong(jedis.hget(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low"));
		long high = Long.parseLong(jedis.hget(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high"));
		List<String> entityIDs = jedis.lrange(view + "_data_ID", low, high);
		Long[] entityIDArray = new Long[entityIDs.size()];
		int j = 0;
		for (int i = entityIDs.size()-1; i >= 0; i--)
        	{
	        	entityIDArray[i] = Long.parseLong(entityIDs.get(j));
	        	j++;
	        }
		long positionToInsert = AddUpdateDeleteForReferedEntity.binarySearch(entityIDArray, Long.parseLong(rowJSONObject.get("id").toString()), 0, entityIDArray.length - 1);
		// LINSERT places the row relative to the first element equal to the pivot value. When the
		// target index is past the end of the list, the row goes after the element just before it.
		if (jedis.lindex(view + "_data", low + (entityIDArray.length-positionToInsert)) == null)		
		{
	        	jedis.linsert(view + "_data", ListPosition.AFTER, jedis.lindex(view + "_data", ((low + (entityIDArray.length-positionToInsert) -1))), ExternalCacheUtil.compressString(rowJSONObject.toString()));
    			jedis.linsert(view + "_data_ID", ListPosition.AFTER, jedis.lindex(view + "_data_ID", ((low + (entityIDArray.length-positionToInsert) -1))), rowJSONObject.get("id").toString());
		}
		else 
		{
	        	jedis.linsert(view + "_data", ListPosition.BEFORE, jedis.lindex(view + "_data", (low + (entityIDArray.length-positionToInsert)) ), ExternalCacheUtil.compressString(rowJSONObject.toString()));
    			jedis.linsert(view + "_data_ID", ListPosition.BEFORE, jedis.lindex(view + "_data_ID", (low + (entityIDArray.length-positionToInsert)) ), rowJSONObject.get("id").toString());
		}
		long highNewValue =  Long.parseLong(jedis.hget(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high"));
                jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high",String.valueOf(highNewValue + 1));
		Boolean valueFind = false;
		// Only values that follow newValue in uniqueValues have their low and high moved up by
		// one, because the inserted row pushes only their rows one index down.
		for (String val: uniqueValues)
		{
			if (valueFind) 
			{
				low = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low"));
				high = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high"));
				jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low",String.valueOf(low + 1));
				jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high",String.valueOf(high + 1));
			}
			if (val.equals(newValue))	{
				valueFind = true; 
			}
        }
    }
	
	/**
	 * Handles a sort value that has no range yet. With "asc" the row is placed before the first
	 * value smaller than newValue; with any other order, before the first value greater than it.
	 * Example: ranges 30 at 0..1, 20 at 2..3, 10 at 4..4 and newValue 25. The row goes in at index
	 * 2, 25 gets 2..2, 20 becomes 3..4 and 10 becomes 5..5.
	 */
	private static void dateFieldValueNotInCachedView(Jedis jedis, String view, String newValue, List<String> uniqueValues, JSONObject rowJSONObject, String sortField, String sortOrder) throws Exception
    {
		boolean findPositionToInsert = false;
		Long lastCheckedSortColumnVlaue = new Long(0);
		int countNew = 0;
		for (int j = 0; j < uniqueValues.size(); j++) 
		{
			Long sortColumnValue = Long.parseLong(uniqueValues.get(j));
			if (sortOrder.equals("asc"))	{
				if (sortColumnValue < Long.parseLong(newValue) && !findPositionToInsert) {
					findPositionToInsert = true;
                    countNew++;
				}
			}
			else {
				if (sortColumnValue.equals("") || (!newValue.equals("") && sortColumnValue > Long.parseLong(newValue)) && !findPositionToInsert)	{
					findPositionToInsert = true;
                    countNew++;
				}
			}
			if (findPositionToInsert && countNew != 0 )	{	
				// A countNew of 1 marks the value where the row is inserted. Later values
				// (countNew 2 or more) only have their ranges shifted by one.
				if (countNew == 1) {
					long low = Long.parseLong(jedis.hget(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low"));
					long high = Long.parseLong(jedis.hget(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high"));
					jedis.linsert(view + "_data", ListPosition.BEFORE, jedis.lindex(view + "_data", low), ExternalCacheUtil.compressString(rowJSONObject.toString()));
	    		        jedis.linsert(view + "_data_ID", ListPosition.BEFORE, jedis.lindex(view + "_data_ID", low), rowJSONObject.get("id").toString());
					// setting newValue low and high position
					jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low",String.valueOf(low));
                                        jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high",String.valueOf(low));
					jedis.hset(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low",String.valueOf(low + 1));
                                        jedis.hset(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high",String.valueOf(high + 1));
				}
				else
				{
					long low = Long.parseLong(jedis.hget(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low"));
					long high = Long.parseLong(jedis.hget(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high"));
                                        jedis.hset(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "low",String.valueOf(low + 1));
                                        jedis.hset(view + "_" + sortColumnValue + "_setLowAndHighPositionOfSortedColumnValues", "high",String.valueOf(high + 1));
				}
				countNew += 1;
			}
			lastCheckedSortColumnVlaue = sortColumnValue;
        }
		if (countNew != 0) {
			// newValue is appended to the end of uniqueValues, not placed at its sorted position.
			uniqueValues.add(newValue);
		}
		if (!findPositionToInsert) {
			// A lastCheckedSortColumnVlaue of 0 sends the row to the head with range 0..0. This
			// happens both when uniqueValues is empty and when its last value is 0. Otherwise the
			// row goes right after the last value's high index.
			if (lastCheckedSortColumnVlaue != 0) {
				long high = Long.parseLong(jedis.hget(view + "_" + lastCheckedSortColumnVlaue + "_setLowAndHighPositionOfSortedColumnValues", "high"));
	    		jedis.linsert(view + "_data", ListPosition.AFTER, jedis.lindex(view + "_data", high), ExternalCacheUtil.compressString(rowJSONObject.toString()));
	    		jedis.linsert(view + "_data_ID", ListPosition.AFTER, jedis.lindex(view + "_data_ID", high), rowJSONObject.get("id").toString());
	    		jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low",String.valueOf(high + 1));
                                jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high",String.valueOf(high + 1));
				uniqueValues.add(newValue);
			}
			else {
				jedis.lpush(view + "_data", ExternalCacheUtil.compressString(rowJSONObject.toString()));
				jedis.lpush(view + "_data_ID",rowJSONObject.get("id").toString());
				jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "low",String.valueOf(0));
                                jedis.hset(view + "_" + newValue + "_setLowAndHighPositionOfSortedColumnValues", "high",String.valueOf(0));
				uniqueValues.add(newValue);
			}
		}	
    }
	public static void addDataToExternalCache (Map<String,String> sortDetail, Jedis jedis, String view, JSONObject rowJSONObject, String entityName) throws Exception
	{
		// Each sort field is handled on its own. A null field value is stored as "-1"; any
		// non-numeric value makes Long.parseLong throw in the new-value path.
		for (String sortField : sortDetail.keySet())
    	{
            String newValue = "-1";
            if(rowJSONObject.get(sortField) != JSONObject.NULL) {
                  newValue = rowJSONObject.getJSONObject(sortField).get("value").toString();
            }
            
           String sortOrder = sortDetail.get(sortField).toString();
            
            List<String> uniqueValues = new ArrayList<String>();
			
            uniqueValues = ExternalCacheDataUpdateUtil.sortNumberColumn(view,jedis,sortField,sortOrder);
    		
            		//Check for duplicate value start
                        if (uniqueValues.contains(newValue)) {
				dateFieldValueAlreadyInCachedView(jedis, view, newValue, rowJSONObject, uniqueValues, sortField, sortDetail.get(sortField).toString());
			}
			else {
				dateFieldValueNotInCachedView(jedis, view, newValue, uniqueValues, rowJSONObject, sortField, sortDetail.get(sortField).toString());
			}	
    		ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues,view,jedis,sortField);
    	}
	}

	/**
	 * Changes only the position hashes and uniqueValues; the lists are not touched here. If the
	 * old value's range covers one row, its hash is deleted and the value is dropped. Otherwise
	 * its high is reduced by one, and every later value moves down by one. Example: 20 at 3..4 and
	 * 10 at 5..5 become 3..3 and 4..4. If oldValue is not in uniqueValues, nothing changes.
	 */
	public static void deleteOldValuesFromListAndChangePosition(Jedis jedis,List<String> uniqueValues, JSONObject removedJsonObject , String sortField, String view) {
        boolean findPosition = false;
        int count = 0;
        int deletedEntityValuePos = -1;
        String oldValue = "-1";

        if(removedJsonObject.get(sortField) != JSONObject.NULL) {
             oldValue = removedJsonObject.getJSONObject(sortField).get("value").toString();
        }

        for (int j = 0; j < uniqueValues.size(); j++) {
            String val = uniqueValues.get(j);
            if (val.equals(oldValue)) {
                findPosition = true;
                count = 1;
            }
            if (findPosition) {
                long low = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low"));
                long high = Long.parseLong(jedis.hget(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high"));
                if (low == high && count == 1) {
                    jedis.del(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues");
                    deletedEntityValuePos = j;
                }
                else if (count == 1) {
                    jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high - 1));
                }
                else {
                    jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(low - 1));
                    jedis.hset(view + "_" + val + "_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(high - 1));
                }
                count++;
            }
        }
        // The removal waits until after the loop so the indexes of the loop stay valid while it
        // runs.
        if(deletedEntityValuePos != -1){
            uniqueValues.remove(deletedEntityValuePos);
        }
    }
	/**
	 * The order of steps matters. The row at idPosition is removed first, then the distinct values
	 * are reloaded, and the old value's range is shrunk. Only then is the row inserted under
	 * newValue, which the caller supplies. Last, the values are saved.
	 */
	public static void updateDataToExternalCache(String view, Jedis jedis, String fieldToSort, Map<String,String> sortDetail,int idPosition, JSONObject rowJSONObject, JSONObject removedJsonObject,String newValue) throws Exception {

        ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view, jedis, idPosition);
        String sortOrder = sortDetail.get(fieldToSort).toString();
        List<String> uniqueValues = new ArrayList<String>();
        uniqueValues = ExternalCacheDataUpdateUtil.sortNumberColumn(view, jedis, fieldToSort, sortOrder);

        deleteOldValuesFromListAndChangePosition(jedis, uniqueValues, removedJsonObject, fieldToSort, view);

        if (uniqueValues.contains(newValue)) {
            dateFieldValueAlreadyInCachedView(jedis, view, newValue, rowJSONObject, uniqueValues, fieldToSort, sortDetail.get(fieldToSort).toString());
        }
        else {
            dateFieldValueNotInCachedView(jedis, view, newValue, uniqueValues, rowJSONObject, fieldToSort, sortDetail.get(fieldToSort).toString());
        }
        ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues, view, jedis, fieldToSort);
    }
}
