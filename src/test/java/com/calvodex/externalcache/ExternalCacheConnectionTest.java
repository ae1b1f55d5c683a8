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
		assertSame( connection, ExternalCacheConnection.getInstance() );
		Jedis jedis = connection.getJedis();
		jedis.set( "test9_connection", "pooled" );
		connection.returnResource( jedis );
		try ( Jedis standalone = ExternalCacheConnection.checkConnection() )
		{
			assertEquals( "pooled", standalone.get( "test9_connection" ) );
			standalone.del( "test9_connection" );
		}
	}

	// The server's password is changed under the pool, then given back
	@Test
	void wrongPasswordGivesNullAndNextCallBuildsNewPool() throws Exception
	{
		String password = ExternalCacheUtil.uncompressString( GlobalConfigUtil.getInstance().getGlobalConfigValue( "REDIS_PASSWORD", "RedisCache" ) );
		ExternalCacheConnection connection = ExternalCacheConnection.getInstance();
		try ( Jedis admin = ExternalCacheConnection.checkConnection() )
		{
			admin.configSet( "requirepass", "not-" + password );
			try
			{
				Jedis jedis = connection.getJedis();
				assertNull( jedis );
				connection.returnResource( jedis );
			}
			finally
			{
				admin.configSet( "requirepass", password );
			}
		}
		assertNotSame( connection, ExternalCacheConnection.getInstance() );
		Jedis jedis = ExternalCacheConnection.getInstance().getJedis();
		assertEquals( "PONG", jedis.ping() );
		ExternalCacheConnection.getInstance().returnResource( jedis );
	}
}
