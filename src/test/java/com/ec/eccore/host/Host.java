package com.ec.eccore.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** The launcher's host, booted once per test run on a fresh database; commands run as from the start command. */
public final class Host {

	private static final String DB = "target/test-db/" + System.currentTimeMillis();

	static {
		System.setProperty("db.path", DB);
		System.setProperty("smtp.port", "3125");
		try {
			Launcher.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(Launcher::stop));
	}

	private Host() {
	}

	/** The output of a command that succeeds. */
	public static String run(String... args) throws Exception {
		return command(0, args);
	}

	/** The output of a command that fails. */
	public static String runFailing(String... args) throws Exception {
		return command(1, args);
	}

	private static String command(int status, String... args) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (PrintStream out = new PrintStream(bytes, true, "UTF-8")) {
			if (Launcher.run(out, args) != status) {
				throw new AssertionError("command ended other than with status " + status + ": " + bytes.toString("UTF-8"));
			}
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** Runs the work logged in as the configured user, as the host's callers are. */
	public static <T> T asUser(java.util.concurrent.Callable<T> work) throws Exception {
		Object token = Launcher.login();
		try {
			return work.call();
		} finally {
			Launcher.logout(token);
		}
	}

	/** What the launcher prints at its end: each mail the SMTP server received. */
	public static String mails() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (PrintStream out = new PrintStream(bytes, true, "UTF-8")) {
			Launcher.finish(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	public static void sql(String... statements) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** The first column of the first row, or null. */
	public static String query(String sql) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** A file under target/test-files with the given text. */
	public static String file(String name, String text) throws Exception {
		File file = new File("target/test-files/" + name);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:h2:" + new File(DB).getAbsolutePath() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE", "sa", "");
	}
}
