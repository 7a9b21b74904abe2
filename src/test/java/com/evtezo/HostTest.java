/*
 * Checks what the webapp does at host start to the seeded rows: a connection to room "test" with
 * no user data succeeds, lobby's user_count of 3 is reset to 0, temporary room 2 is deleted, and
 * online user 7 ends up offline with room_id 0.
 */
package com.evtezo;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostTest extends ChatTest {

	@BeforeClass
	public static void start() throws Exception {
		emptyDatabase();
		sql("INSERT INTO rooms (id, name, temporary, user_count) VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "lobby", 0, 3, 2, "party", 1, 2);
		sql("INSERT INTO users (id, status, room_id) VALUES (?, ?, ?)", 7, "online", 1);
		startHost();
	}

	@Test
	public void connectsToTestRoom() throws Exception {
		assertEquals("NetConnection.Connect.Success", connect("test", null).status);
	}

	@Test
	public void appStartResetsRooms() throws Exception {
		assertEquals(0, value("SELECT user_count FROM rooms WHERE id = ?", 1));
		assertEquals(null, value("SELECT id FROM rooms WHERE id = ?", 2));
		assertEquals(0, value("SELECT room_id FROM users WHERE id = ? AND status = ?", 7, "offline"));
	}
}
