/*
 * Callable meant to be submitted to an executor. It drains the process's standard output to end of
 * stream, then waits for the process to exit, and only then publishes the text.
 */
package com.calvodex.servicedesk.actionplugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * Reads the standard output of an external process and waits for it to end, so that the caller can
 * give up on it after a timeout. The output read is kept in {@link #output}.
 */
public class ExternalProcessWaitThread implements Callable<Process> {

	private Process process;
	public volatile String output = "";

	public ExternalProcessWaitThread(Process process) {
		this.process = process;
	}

	@Override
	public Process call() throws Exception {
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line = null;
			// Lines are joined with \n and no trailing newline, so the original line endings are
			// lost.
			while ((line = reader.readLine()) != null) {
				if (out.length() > 0) {
					out.append("\n");
				}
				out.append(line);
			}
		}
		process.waitFor();
		// output stays "" until the process has ended. Because it is volatile, another thread sees
		// the full text once it is set.
		output = out.toString();
		return process;
	}
}
