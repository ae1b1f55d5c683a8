/*
 * Runs SDPScriptExecutor against real shell scripts. Each test writes a script into a temporary
 * directory under integration/custom_scripts, plus an executor file in executor_files whose single
 * line runs sh on that script with placeholder arguments. The executor gets the executor file's
 * name through the scriptName property. The test then reads its output, exit status or timeout
 * back as the result and message of the returned JSON. setUp lowers the business-rule script
 * timeout to 2 before any test runs; tearDown sets it to 60 and removes every file made. The tests
 * need server.dir set, and a sh with head and /dev/zero.
 */
package com.calvodex.servicedesk.actionplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.server.SDStartupListener;

class SDPScriptExecutorTest {
	/**
	 * Only the final name of this directory goes into executor lines, as in test…/s….sh.
	 */
	private static Path scriptsDir;
	private static Path executorDir;
	/**
	 * Executor files share the executor_files directory, so each one is recorded here and deleted
	 * by name in tearDown, leaving the directory itself in place.
	 */
	private static final List<Path> executorFiles = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		// Keeps a database URL already set by another class in the same JVM; otherwise it uses the
		// shared servicedesk name.
		if (System.getProperty("sd.db.url") == null) {
			System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		}
		SDStartupListener.boot();
		// read once by the executor: every test here runs with this timeout
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("MAX_TIMEOUT", "BUSINESS_RULE_SCRIPT", "2");
		// base is resolved under server.dir, and the directories are created if missing.
		Path base = new File(System.getProperty("server.dir"), "integration/custom_scripts").toPath();
		executorDir = Files.createDirectories(base.resolve("executor_files"));
		// A fresh test-prefixed directory for each run keeps this run's scripts apart.
		scriptsDir = Files.createTempDirectory(Files.createDirectories(base), "test");
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Restores 60 for later classes. The scripts directory is emptied before Files.delete,
		// which needs an empty directory.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("MAX_TIMEOUT", "BUSINESS_RULE_SCRIPT", "60");
		for (Path p : executorFiles) {
			Files.deleteIfExists(p);
		}
		for (File f : scriptsDir.toFile().listFiles()) {
			f.delete();
		}
		Files.delete(scriptsDir);
	}

	/** Writes the script and an executor file running it with the given arguments; returns the executor file's name. */
	private static String script(String body, String args) throws Exception {
		// Temp-file names are unique, so tests never overwrite each other's scripts or executor
		// files.
		Path sh = Files.createTempFile(scriptsDir, "s", ".sh");
		Files.writeString(sh, body + "\n");
		Path exec = Files.createTempFile(executorDir, "test", ".txt");
		executorFiles.add(exec);
		// The executor line is sh, then the script as dirname/filename, then args exactly as
		// given; placeholders such as $TITLE are left in the line for the executor to replace.
		Files.writeString(exec, "sh " + scriptsDir.getFileName() + "/" + sh.getFileName() + " " + args + "\n");
		return exec.getFileName().toString();
	}

	/**
	 * Wraps the entity in an ExecutorData with an empty diff and module request, then in
	 * ExternalActionExecutorData, the type that has html data, menu fields and useScriptTimeout.
	 */
	private static ExternalActionExecutorData data(String executorFile, JSONObject entity) {
		HashMap props = new HashMap();
		props.put("scriptName", executorFile);
		props.put("module", "request");
		return new ExternalActionExecutorData(new ExecutorData(entity, new JSONObject(), props));
	}

	@Test
	void replacesPlaceholdersAndDeletesJsonFile() throws Exception {
		// The script echoes each argument on its own line, then cats the file named by its first
		// argument, so the message holds one line per argument followed by that file.
		String exec = script("for a in \"$@\"; do echo \"$a\"; done; cat \"$1\"",
				"$COMPLETE_JSON_FILE $COMPLETE_V3_JSON_FILE $HELPDESK_ID $COMPLETE_JSON $DIFF_JSON $HANDSHAKE_KEY $TITLE");
		HashMap props = new HashMap();
		props.put("scriptName", exec);
		props.put("module", "change");
		props.put("loginName", "admin");
		props.put("handShakeKey", "k3y");
		props.put("operation", "update");
		// arguments appends extra after the placeholders from the executor line.
		props.put("arguments", new JSONArray().put("extra"));
		ExecutorData plain = new ExecutorData(new JSONObject().put("id", 7).put("title", "Printer"), new JSONObject().put("title", "Old"), props);
		// $HELPDESK_ID comes from the thread's helpdesk id, which is cleared in finally so it does
		// not reach other tests.
		MDHThreadLocal.setHelpdeskId(7L);
		JSONObject result;
		try {
			result = new SDPScriptExecutor().execute(plain);
		} finally {
			MDHThreadLocal.clear();
		}
		assertEquals("success", result.getString("result"));
		String[] lines = result.getString("message").split("\n");
		// $COMPLETE_JSON_FILE and $COMPLETE_V3_JSON_FILE name the same path, and that file is gone
		// once execute returns.
		assertEquals(lines[0], lines[1]);
		assertFalse(new File(lines[0]).exists());
		// Traced: lines[2] is helpdesk 7 and lines[3] is the complete JSON with entity,
		// login_name, operation and entity_data. Then [4] is the diff, [5] the key, [6] the title,
		// [7] extra, and [8] the file read by cat: entity data plus DIFF_JSON. That makes nine
		// lines.
		assertEquals("7", lines[2]);
		JSONObject complete = new JSONObject(lines[3]);
		assertEquals("change", complete.getString("entity"));
		assertEquals("admin", complete.getString("login_name"));
		assertEquals("update", complete.getString("operation"));
		assertEquals("Printer", complete.getJSONObject("entity_data").getString("title"));
		assertEquals("Old", new JSONObject(lines[4]).getString("title"));
		assertEquals("k3y", lines[5]);
		assertEquals("Printer", lines[6]);
		assertEquals("extra", lines[7]);
		JSONObject fileContent = new JSONObject(lines[8]);
		assertEquals("Printer", fileContent.getString("title"));
		assertEquals("Old", fileContent.getJSONObject("DIFF_JSON").getString("title"));
		assertEquals(9, lines.length);
	}

	@Test
	void logsCommandWithoutHandshakeKey() throws Exception {
		HashMap props = new HashMap();
		// The handshake key is the only argument, so the logged command would show it if it were
		// not hidden.
		props.put("scriptName", script("true", "$HANDSHAKE_KEY"));
		props.put("module", "request");
		props.put("handShakeKey", "s3cr3t");
		props.put("MODULE_NAME", "Incident");
		List<String> logged = new ArrayList<>();
		// Collects formatted root-logger records at INFO and above while execute runs.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				if (r.getLevel().intValue() >= Level.INFO.intValue()) {
					logged.add(new SimpleFormatter().formatMessage(r));
				}
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		try {
			new SDPScriptExecutor().execute(new ExecutorData(new JSONObject(), new JSONObject(), props));
		} finally {
			// Removed in finally so later tests do not keep adding to this list.
			Logger.getLogger("").removeHandler(handler);
		}
		// The logged command begins with the MODULE_NAME Incident, and s3cr3t appears nowhere in
		// what was logged.
		assertTrue(logged.stream().anyMatch(m -> m.startsWith("Remote command run by Incident{")), logged.toString());
		assertFalse(logged.toString().contains("s3cr3t"), logged.toString());
	}

	@Test
	void answersWithResultWrittenIntoHtmlDataFile() throws Exception {
		// The script prints ignored to stdout, then overwrites the html data file with a result
		// object whose message is the file's earlier content. The answer is therefore read from
		// that file, not from stdout.
		String exec = script("echo ignored; printf '{\"result\":\"success\",\"message\":%s}' \"$(cat \"$1\")\" > \"$1\"", "$HTML_DATA_JSON_FILE");
		ExternalActionExecutorData data = data(exec, new JSONObject().put("WORKORDERID", "5"));
		// The menu name and the html data field show up in the file's content next to ENTITY_JSON
		// and XML_PATH, as the checks below confirm.
		data.menuName = "Escalate";
		data.menuID = 7L;
		data.getHtmlDataJson().put("field", "value");
		JSONObject result = new SDPScriptExecutor().execute(data);
		assertEquals("success", result.getString("result"));
		JSONObject message = result.getJSONObject("message");
		assertEquals("Escalate", message.getString("MENU_NAME"));
		assertEquals("value", message.getString("field"));
		assertEquals("5", message.getJSONObject("ENTITY_JSON").getString("WORKORDERID"));
		assertTrue(message.getString("XML_PATH").endsWith("integration" + File.separator + "conf" + File.separator));
	}

	@Test
	void answersWithJsonOutput() throws Exception {
		// The script prints a JSON object whose id is its first argument. $WORKORDERID takes the
		// entity's WORKORDERID 42, not WORKORDER 9, and the JSON printed becomes the result
		// object.
		String exec = script("echo \"{\\\"result\\\":\\\"success\\\",\\\"id\\\":\\\"$1\\\"}\"", "$WORKORDERID");
		JSONObject result = new SDPScriptExecutor().execute(data(exec, new JSONObject().put("WORKORDERID", "42").put("WORKORDER", "9")));
		assertEquals("42", result.getString("id"));
	}

	@Test
	void answersSuccessWithoutOutput() throws Exception {
		// An exit of zero with no output gives the fixed message successfully executed.
		JSONObject result = new SDPScriptExecutor().execute(data(script("true", ""), new JSONObject()));
		assertEquals("success", result.getString("result"));
		assertEquals("successfully executed", result.getString("message"));
	}

	@Test
	void keepsLinesOfOutputWithoutTimeout() throws Exception {
		// more on the error stream than a pipe holds
		ExternalActionExecutorData data = data(script("echo one; echo two; head -c 200000 /dev/zero >&2", ""), new JSONObject());
		// With the script timeout off, only the 20-second preemptive limit ends a hang. The
		// message is stdout's two lines without the trailing newline, and none of the stderr
		// bytes.
		data.useScriptTimeout = false;
		assertEquals("one\ntwo", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new SDPScriptExecutor().execute(data)).getString("message"));
	}

	@Test
	void failsWithErrorOutput() throws Exception {
		// A nonzero exit gives failure, with stderr as the message and its trailing newline kept.
		JSONObject result = new SDPScriptExecutor().execute(data(script("echo broken >&2; exit 1", ""), new JSONObject()));
		assertEquals("failure", result.getString("result"));
		assertEquals("broken\n", result.getString("message"));
	}

	@Test
	void failsWhenExecutorFileIsMissing() throws Exception {
		// This executor file is never written, so the message starts with its name followed by Not
		// available.
		JSONObject result = new SDPScriptExecutor().execute(data("no_such_executor.txt", new JSONObject()));
		assertEquals("failure", result.getString("result"));
		assertTrue(result.getString("message").startsWith("no_such_executor.txt Not available"));
	}

	@Test
	void failsWhenScriptOutlastsTimeout() throws Exception {
		// exec makes sleep take the shell's place; the timeout of 2 set in setUp ends it well
		// before 20, giving the fixed premature-termination message.
		JSONObject result = new SDPScriptExecutor().execute(data(script("exec sleep 20", ""), new JSONObject()));
		assertEquals("failure", result.getString("result"));
		assertEquals("Premature termination - External Process is not Completed", result.getString("message"));
	}
}
