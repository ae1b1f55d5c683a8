package com.calvodex.externalcache;

/**
 * The external cache's logger is named after this class.
 */
public class ExternalCacheEntityHandler
{
}
