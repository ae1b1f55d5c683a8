/*
 * Hands out Redis connections from one shared JedisPool on localhost, built on first use from the
 * RedisCache settings REDIS_PASSWORD, REDIS_PORT and REDIS_CONNECTION_TIMEOUT, with the password
 * passed through ExternalCacheUtil.uncompressString. Callers get the instance from getInstance,
 * borrow with getJedis and hand back with returnResource.
 */
package com.calvodex.externalcache;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Logger;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class ExternalCacheConnection
{
	private static ExternalCacheConnection redisDbConnectionObj = null;
	private JedisPool jedisPool = null;
	String encryptedPassword = null;

	/**
	 * Created on first call. getJedis and returnResource reset it to null on some failures, closing
	 * its pool, so the next call builds a new pool.
	 */
	public static synchronized ExternalCacheConnection getInstance()
	{

		if ( redisDbConnectionObj == null )
			redisDbConnectionObj = new ExternalCacheConnection();
		return redisDbConnectionObj;
	}

	/**
	 * Clears the shared field only if it still holds this connection, so a stale instance cannot
	 * drop a newer one; the given pool is closed either way.
	 */
	private static synchronized void dropInstance( ExternalCacheConnection connection )
	{
		if ( redisDbConnectionObj == connection )
			redisDbConnectionObj = null;
		if ( connection.jedisPool != null )
			connection.jedisPool.close();
	}

	public ExternalCacheConnection()
	{
		try
		{
			int port = 0;
			int redisTimeOut = 0;
			Logger.getLogger( ExternalCacheEntityHandler.class.getName() );
			encryptedPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_PASSWORD", "RedisCache" );
			String password = ExternalCacheUtil.uncompressString( encryptedPassword );
			port = Integer.parseInt( GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_PORT", "RedisCache" ) );
			redisTimeOut = Integer.parseInt( GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_CONNECTION_TIMEOUT", "RedisCache" ) );
			DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder().password( password ).timeoutMillis( redisTimeOut ).build();

			jedisPool = new JedisPool( new HostAndPort( "localhost", port ), clientConfig );
			password = null;
		}
		catch ( Exception e )
		{
			// A failure here leaves jedisPool null, so getJedis hits that in its general handler
			// and returns null.
			e.printStackTrace();
		}
	}

	public Jedis getJedis()
	{
		Jedis jedis = null;
		try
		{
			jedis = jedisPool.getResource();
			// Authenticates again on each borrow, on top of the password in the client config.
			jedis.auth( ExternalCacheUtil.uncompressString( encryptedPassword ) );

		}
		catch ( JedisConnectionException e )
		{
			// A failure after borrowing discards only that connection, while a failure to borrow
			// drops the whole instance; either way the caller gets null.
			if ( jedis != null )
			{
				jedisPool.returnBrokenResource( jedis );
				jedis = null;
			}
			else
				dropInstance( this );
		}
		catch ( Exception e )
		{
			if ( jedis != null )
			{
				jedisPool.returnBrokenResource( jedis );
				jedis = null;
			}
			e.printStackTrace();
		}
		return jedis;
	}

	public void returnResource( Jedis jedis )
	{
		if ( jedis != null )
		{
			// Each connection goes back through returnBrokenResource, the pool's path for broken
			// connections.
			jedisPool.returnBrokenResource( jedis );
		}
		else
			dropInstance( this );
	}

	/**
	 * Opens a standalone connection outside the pool, which the caller must close. A non-numeric
	 * port or timeout makes this return null.
	 */
	public static Jedis checkConnection()
	{
		try
		{
			String oldEncryptedPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_PASSWORD", "RedisCache" );
			String oldpassword = ExternalCacheUtil.uncompressString( oldEncryptedPassword );
			int oldPort = Integer.parseInt( GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_PORT", "RedisCache" ) );
			int oldTimeOut = Integer.parseInt( GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_CONNECTION_TIMEOUT", "RedisCache" ) );
			return new Jedis( "localhost", oldPort, DefaultJedisClientConfig.builder().password( oldpassword ).timeoutMillis( oldTimeOut ).build() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return null;
		}

	}
}
