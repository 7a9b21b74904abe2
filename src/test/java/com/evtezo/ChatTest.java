/*
 * Gives the test classes one shared JDBC connection, opened from the built webapp's
 * red5-web.properties, plus helpers that run SQL, read single values, start the host and poll for
 * conditions. A subclass's @BeforeClass must call emptyDatabase first, because that call opens db,
 * which sql and value need; it then seeds rows and calls startHost last. The clients that connect
 * opens are kept per test instance and disconnected after each test.
 */
package com.evtezo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;

import host.Red5Host;

/**
 * Base of the tests: each test class runs in a JVM of its own, empties the database, seeds it,
 * then starts the Red5 host of stubs/red5 with the built webapp (target/chat) on a free loopback
 * port, and plays Flash clients against it.
 */
public abstract class ChatTest {
	/**
	 * A relative path, so it resolves against the working directory that the tests are run from.
	 */
	static final File WEBAPP = new File("target/chat");
	/**
	 * Static and shared by all tests of a class; it stays null until emptyDatabase runs, so
	 * prepare, sql and value depend on that call.
	 */
	static Connection db;
	/**
	 * JUnit 4 makes a new instance for each test method, so this list holds only the current
	 * test's clients.
	 */
	final List<ChatClient> clients = new ArrayList<ChatClient>();

	static void emptyDatabase() throws Exception {
		Properties settings = new Properties();
		settings.load(new FileInputStream(new File(WEBAPP, "WEB-INF/red5-web.properties")));
		db = DriverManager.getConnection("jdbc:mysql://" + settings.getProperty("db.host") + "/" + settings.getProperty("db.name"),
				settings.getProperty("db.user"), settings.getProperty("db.password"));
		// Only the rows of these nine tables are deleted, so their schema must already exist in
		// the configured database.
		for (String table : new String[] { "ban_ip", "rooms", "users", "users_session", "users_history", "ads_baners", "ads_contracts", "ads_week", "ads_room" }) {
			sql("DELETE FROM " + table);
		}
	}

	static void startHost() throws Exception {
		// Port 0 asks the system for any free loopback port; the socket closes at the end of the
		// try, so the host can bind that port right after.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ChatClient.port = socket.getLocalPort();
		}
		// The same number is kept in ChatClient.port, so clients connect to the port that is
		// handed to the host here.
		System.setProperty("rtmp.port", String.valueOf(ChatClient.port));
		Red5Host.start(WEBAPP);
	}

	/**
	 * Runs after each test, so the server sees each client leave before the next test starts.
	 */
	@After
	public void disconnectClients() {
		for (ChatClient client : clients) {
			client.disconnect();
		}
	}

	/**
	 * Goes over IPv4 loopback; PresenceTest uses the three-argument form with "::1" for IPv6.
	 */
	ChatClient connect(String room, Map<String, Object> userData) throws Exception {
		return connect("127.0.0.1", room, userData);
	}

	ChatClient connect(String host, String room, Map<String, Object> userData) throws Exception {
		// The constructor waits up to 10 s and records a refused connection as status "closed"
		// rather than throwing, so refused clients are kept and disconnected too.
		ChatClient client = new ChatClient(host, room, userData);
		clients.add(client);
		return client;
	}

	/**
	 * The identifier is built from the id, e.g. 51 gives "user_51", which is the key that tests
	 * look for in userList_so.
	 */
	static Map<String, Object> user(int id, String name, String utype, String status, int room) {
		Map<String, Object> userData = new HashMap<String, Object>();
		userData.put("id", id);
		userData.put("name", name);
		userData.put("utype", utype);
		userData.put("status", status);
		userData.put("room", room);
		userData.put("identifier", "user_" + id);
		return userData;
	}

	static PreparedStatement prepare(String statement, Object... values) throws Exception {
		PreparedStatement stmt = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameters are numbered from 1, hence i + 1; setObject lets the driver choose
			// the SQL type from each value's Java type.
			stmt.setObject(i + 1, values[i]);
		}
		return stmt;
	}

	static void sql(String statement, Object... values) throws Exception {
		prepare(statement, values).executeUpdate();
	}

	/** The first column of the query's first row, null when it has none. */
	static Object value(String query, Object... values) throws Exception {
		// With MySQL, COUNT(*) comes back as a Long, which is why callers compare it with 0L.
		ResultSet rs = prepare(query, values).executeQuery();
		return rs.next() ? rs.getObject(1) : null;
	}

	static void until(int seconds, Callable<Boolean> condition) throws Exception {
		// The condition is checked before any wait, so a true one returns at once; otherwise the
		// deadline is asserted and then 100 ms pass. With 10 s that makes about 100 checks, and
		// the 1000L keeps the product in long.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(100)) {
			assertTrue("not within " + seconds + " s", System.currentTimeMillis() < end);
		}
	}
}
