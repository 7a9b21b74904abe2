/*
 * Drives the server methods that one client calls through ChatClient.call, and checks the effects
 * seen by another client, in the userList_so and roomData_so shared objects and in the database.
 * Every test joins room 50 as an online user; the rows seeded once per class are shared, so later
 * tests may see status values that earlier ones wrote. A call that reports failure fails the test
 * inside call, so each test also proves that the server accepted the call.
 */
package com.evtezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.so.IClientSharedObject;

/** The methods that a client calls, in room 50, with Ann (51) calling and Bob (52) called. */
public class ClientCallsTest extends ChatTest {

	/**
	 * The database is emptied and seeded before the host starts, so the host's startup sees only
	 * these rows.
	 */
	@BeforeClass
	public static void start() throws Exception {
		emptyDatabase();
		sql("INSERT INTO rooms (id, name) VALUES (?, ?)", 50, "lobby");
		// User 53 never connects; it exists only so that setStatus has a row to update.
		sql("INSERT INTO users (id) VALUES (?), (?), (?)", 51, 52, 53);
		startHost();
	}

	ChatClient join(int id, String name) throws Exception {
		return connect("50", user(id, name, "user", "online", 50));
	}

	@Test
	public void kick() throws Exception {
		ChatClient ann = join(51, "Ann");
		// Ann follows the list before Bob joins, so her copy sees user_52 appear and later
		// disappear.
		IClientSharedObject userList = ann.follow("userList_so");
		join(52, "Bob");
		until(10, () -> userList.getAttribute("user_52") != null);
		// The target is named by its identifier; the test expects Bob gone from the list and his
		// users row set to offline.
		ann.call("kick", "user_52");
		until(10, () -> userList.getAttribute("user_52") == null);
		until(10, () -> "offline".equals(value("SELECT status FROM users WHERE id = ?", 52)));
	}

	@Test
	public void ring() throws Exception {
		ChatClient ann = join(51, "Ann");
		ChatClient bob = join(52, "Bob");
		// Bob receives only the caller's name, ["Ann"], without the target identifier.
		ann.call("ring", "user_52", "Ann");
		assertArrayEquals(new Object[] { "Ann" }, bob.await("ring", 10));
	}

	@Test
	public void changeUserData() throws Exception {
		ChatClient ann = join(51, "Ann");
		IClientSharedObject userList = ann.follow("userList_so");
		ann.call("changeUserData", user(51, "Annie", "user", "away", 50));
		until(10, () -> "Annie".equals(((Map<?, ?>) userList.getAttribute("user_51")).get("name")));
		// The new status must reach both the users row and the open session, the one whose
		// date_end is 0.
		assertEquals("away", value("SELECT status FROM users WHERE id = ?", 51));
		assertEquals("away", value("SELECT status FROM users_session WHERE user_id = ? AND date_end = 0", 51));
		// Bob cannot change Ann's data
		join(52, "Bob").call("changeUserData", user(51, "Bob", "user", "busy", 50));
		// Bob's call still succeeds, because call asserts success, yet Ann's row keeps "away", so
		// the server ignores the change without an error.
		assertEquals("away", value("SELECT status FROM users WHERE id = ?", 51));
	}

	@Test
	public void changeRoomData() throws Exception {
		ChatClient ann = join(51, "Ann");
		// Bob, not Ann, follows roomData_so, so the change has to reach a second client.
		IClientSharedObject roomData = join(52, "Bob").follow("roomData_so");
		ann.call("changeRoomData", Collections.singletonMap("name", "lobby"));
		until(10, () -> roomData.getAttribute("roomData") != null);
		assertEquals("lobby", ((Map<?, ?>) roomData.getAttribute("roomData")).get("name"));
	}

	@Test
	public void setStatus() throws Exception {
		// Ann sets the status of user 53, who is not connected; the 7 is expected to end up as
		// room 50's user_count.
		join(51, "Ann").call("setStatus", user(53, "Cid", "user", "busy", 50), 7);
		assertEquals("busy", value("SELECT status FROM users WHERE id = ?", 53));
		assertEquals(50, value("SELECT room_id FROM users_session WHERE user_id = ? AND date_end = 0 AND status = ?", 53, "busy"));
		assertEquals(7, value("SELECT user_count FROM rooms WHERE id = ?", 50));
	}

	@Test
	public void setChatHistoryKeepsTheTextAsWritten() throws Exception {
		// The text holds a single quote, double quotes, braces, a backslash and a newline, and
		// must be stored exactly as given.
		String message = "it's \"{quoted}\" \\ and\nmore";
		join(51, "Ann").call("setChatHistory", 51, "O'Ann", "user", 50, message, "shot.jpg");
		// The time bound keeps the match to rows written within the last 60 s.
		assertEquals(message, value("SELECT message FROM users_history WHERE user_id = ? AND user_name = ? AND user_type = ?"
				+ " AND room_id = ? AND snapshot = ? AND time > UNIX_TIMESTAMP() - ?", 51, "O'Ann", "user", 50, "shot.jpg", 60));
	}

	@Test
	public void snapshotRequestAndAnswer() throws Exception {
		ChatClient ann = join(51, "Ann");
		ChatClient bob = join(52, "Bob");
		ann.call("requestSnapshot", 51, "Ann", 52, "photo");
		// The four arguments reach Bob unchanged and in the same order.
		assertArrayEquals(new Object[] { 51, "Ann", 52, "photo" }, bob.await("requestSnapshot", 10));
		bob.call("answerSnapshot", 51, "Bob", "photo", true);
		// Ann receives Bob's four arguments plus one extra trailing true.
		assertArrayEquals(new Object[] { 51, "Bob", "photo", true, true }, ann.await("answerSnapshot", 10));
	}
}
