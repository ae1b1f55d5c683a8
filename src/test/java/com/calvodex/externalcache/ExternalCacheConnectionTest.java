/*
 * Checks ExternalCacheConnection against a live redis-server configured from the RedisCache
 * settings in GlobalConfig. getInstance returns a shared object that hands out pooled Jedis
 * connections through getJedis and takes them back through returnResource. checkConnection opens a
 * separate connection that the caller closes. The tests change the server's requirepass through
 * such a connection, to see how the pool handles a wrong password and changed stored settings. The
 * original password is always restored in finally.
 */
package com.calvodex.externalcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.server.SDStartupListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs the redis-server started with the seeded RedisCache port and password.
 */
class ExternalCacheConnectionTest
{
	@BeforeAll
	static void boot() throws Exception
	{
		if ( System.getProperty( "sd.db.url" ) == null )
			System.setProperty( "sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1" );
		SDStartupListener.boot();
	}

	@Test
	void pooledAndStandaloneConnectionsAreAuthenticated()
	{
		ExternalCacheConnection connection = ExternalCacheConnection.getInstance();
		// Two calls give the same object while the pool works.
		assertSame( connection, ExternalCacheConnection.getInstance() );
		Jedis jedis = connection.getJedis();
		jedis.set( "test9_connection", "pooled" );
		connection.returnResource( jedis );
		try ( Jedis standalone = ExternalCacheConnection.checkConnection() )
		{
			// A value written through the pool is read back through the standalone connection, so
			// both reach the same server.
			assertEquals( "pooled", standalone.get( "test9_connection" ) );
			standalone.del( "test9_connection" );
		}
	}

	// The server's password is changed under the pool, then given back
	@Test
	void wrongPasswordGivesNullAndNextCallBuildsNewPool() throws Exception
	{
		// The setting is stored in the form compressString gives, so uncompressString turns it
		// back into the password.
		String password = ExternalCacheUtil.uncompressString( GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_PASSWORD", "RedisCache" ) );
		ExternalCacheConnection connection = ExternalCacheConnection.getInstance();
		try ( Jedis admin = ExternalCacheConnection.checkConnection() )
		{
			// The new requirepass makes the pool's stored password wrong.
			admin.configSet( "requirepass", "not-" + password );
			try
			{
				Jedis jedis = connection.getJedis();
				// getJedis answers null instead of throwing, and returnResource is then called
				// with that null.
				assertNull( jedis );
				connection.returnResource( jedis );
			}
			finally
			{
				admin.configSet( "requirepass", password );
			}
		}
		// After the failure, getInstance gives a new object, and its pool connects with the
		// restored password.
		assertNotSame( connection, ExternalCacheConnection.getInstance() );
		Jedis jedis = ExternalCacheConnection.getInstance().getJedis();
		assertEquals( "PONG", jedis.ping() );
		ExternalCacheConnection.getInstance().returnResource( jedis );
	}

	// A password with characters reserved in URIs and a timeout other than the default reach both connections
	@Test
	void configuredPasswordAndTimeoutAreUsedAsGiven() throws Exception
	{
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		String encrypted = config.getGlobalConfigValue( "REDIS_PASSWORD", "RedisCache" );
		String timeout = config.getGlobalConfigValue( "REDIS_CONNECTION_TIMEOUT", "RedisCache" );
		// Contains @, :, /, # and %, which would change meaning inside a URI.
		String password = "p@ss:w/rd#1%";
		try ( Jedis admin = ExternalCacheConnection.checkConnection() )
		{
			config.addOrUpdateGlobalConfig( "REDIS_PASSWORD", "RedisCache", ExternalCacheUtil.compressString( password ) );
			config.addOrUpdateGlobalConfig( "REDIS_CONNECTION_TIMEOUT", "RedisCache", "1500" );
			admin.configSet( "requirepass", password );
			try
			{
				ExternalCacheConnection.getInstance().returnResource( null );
				Jedis jedis = ExternalCacheConnection.getInstance().getJedis();
				assertEquals( "PONG", jedis.ping() );
				// The 1500 ms socket timeout must come from REDIS_CONNECTION_TIMEOUT on both the
				// pooled and the standalone connection.
				assertEquals( 1500, jedis.getConnection().getSoTimeout() );
				ExternalCacheConnection.getInstance().returnResource( jedis );
				try ( Jedis standalone = ExternalCacheConnection.checkConnection() )
				{
					assertEquals( 1500, standalone.getConnection().getSoTimeout() );
				}
			}
			finally
			{
				// The server's password is restored first, from the decoded original, then the
				// stored settings, so later code connects with the seeded values.
				admin.configSet( "requirepass", ExternalCacheUtil.uncompressString( encrypted ) );
				config.addOrUpdateGlobalConfig( "REDIS_PASSWORD", "RedisCache", encrypted );
				config.addOrUpdateGlobalConfig( "REDIS_CONNECTION_TIMEOUT", "RedisCache", timeout );
				ExternalCacheConnection.getInstance().returnResource( null );
			}
		}
	}
}
