package com.calvodex.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class SDStartupListenerTest {
	@Test
	void bootPreparesServerHome() {
		SDStartupListener.boot();
		assertTrue(new File(System.getProperty("server.dir"), "logs").isDirectory());
	}
}
