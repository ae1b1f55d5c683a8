/*
 * Static helper that finds where an id goes in a sorted array.
 */
package com.calvodex.externalcache;

public class AddUpdateDeleteForReferedEntity
{
	private AddUpdateDeleteForReferedEntity()
	{
	}

	/**
	 * The index in the ascending range low..high at which value goes, after any equal ids.
	 */
	protected static int binarySearch( Long[] array, long value, int low, int high )
	{
		while ( low <= high )
		{
			int mid = low + ( high - low ) / 2;
			// Using <= moves past equal ids: for {1, 3, 3, 5} and value 3 over 0..3, low goes to
			// 2, then 3, then high drops to 2, so the result is 3.
			if ( array[mid] <= value )
				low = mid + 1;
			else
				high = mid - 1;
		}
		return low;
	}
}
