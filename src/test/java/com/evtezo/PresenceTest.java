/*
 * Covers what joining and leaving do to the shared objects userList_so, roomData_so, roomList_so
 * and textChat_so, to the calls that clients receive, and to the users, users_session, rooms and
 * ban_ip tables. One host serves every test, and JUnit sets no order among them. Tests assert on
 * the last message of a name or wait with until, because shared-object updates arrive
 * asynchronously.
 */
package com.evtezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.so.IClientSharedObject;

/** Joining and leaving rooms, bans, the room list and translation rooms; each test has rooms of its own. */
public class PresenceTest extends ChatTest {

	@BeforeClass
	public static void start() throws Exception {
		emptyDatabase();
		// Club has a password and show has rtype "t"; joinRoom expects club listed as closed and
		// show left out of the room list.
		sql("INSERT INTO rooms (id, name, password, rtype) VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
				10, "lobby", "", "r", 11, "club", "secret", "r", 20, "bar", "", "r", 30, "show", "", "t", 40, "hall", "", "r");
		sql("INSERT INTO users (id) VALUES (?), (?), (?), (?), (?)", 11, 12, 21, 22, 41);
		// on all addresses, as a Red5 server listens by default, so that clients come over IPv6 too
		System.setProperty("rtmp.host", "0.0.0.0");
		// Must be set before startHost, which starts the host.
		startHost();
	}

	static String alert(ChatClient client) throws Exception {
		// Gives the arguments of the latest alert as text, e.g. "[connect, Gus, guest]"; waiting
		// for it is what makes the alert count below meaningful.
		return Arrays.toString(client.await("textChat_so.msgAlert", 10));
	}

	@Test
	public void joinRoom() throws Exception {
		ChatClient ann = connect("10", user(11, "Ann", "user", "online", 10));
		// The server tells each client the address it sees, here IPv4 loopback because connect
		// defaults to 127.0.0.1.
		assertEquals("127.0.0.1", ann.await("setIp", 10)[0]);
		IClientSharedObject userList = ann.follow("userList_so");
		assertEquals("127.0.0.1", ((Map<?, ?>) userList.getAttribute("user_11")).get("ip"));
		// last_login > 0 checks that the join stamped a login time, not just the room.
		assertEquals(10, value("SELECT room_id FROM users WHERE id = ? AND status = ? AND last_login > 0", 11, "online"));
		assertEquals(10, value("SELECT room_id FROM users_session WHERE user_id = ? AND date_end = 0 AND status = ?", 11, "online"));
		assertEquals(1, value("SELECT user_count FROM rooms WHERE id = ? AND last_login > 0", 10));
		ann.call("changeRoomData", Collections.singletonMap("name", "lobby"));
		IClientSharedObject roomData = ann.follow("roomData_so");
		IClientSharedObject roomList = ann.follow("roomList_so");
		ann.follow("textChat_so");

		connect("10", user(12, "Ida", "user", "invisible", 10));
		// A guest with id 0 gets its identifier from the server through setId, starting with
		// "guest_", rather than "user_0".
		ChatClient guest = connect("10", user(0, "Gus", "guest", "online", 10));
		String identifier = (String) guest.await("setId", 10)[0];
		assertTrue(identifier.startsWith("guest_"));
		assertEquals("127.0.0.1", guest.await("setIp", 10)[0]);
		// Ida, invisible, came unannounced
		assertEquals("[connect, Gus, guest]", alert(ann));
		// Exactly one alert, Gus's: Ida joined invisible and so produced no alert.
		assertEquals(1, ann.received.stream().filter(item -> item[0].equals("textChat_so.msgAlert")).count());
		until(10, () -> userList.getAttribute(identifier) != null);
		// After three users max_count is expected to be 3 as well, the highest count seen so far.
		assertEquals(3, value("SELECT user_count FROM rooms WHERE id = ? AND max_count = ?", 10, 3));
		until(10, () -> Integer.valueOf(3).equals(((Map<?, ?>) roomData.getAttribute("roomData")).get("userCount")));
		assertEquals(3, ((Map<?, ?>) roomData.getAttribute("roomData")).get("maxCount"));
		// The trailing comma stops a match on a longer count, such as "lobby open 30,".
		until(10, () -> rooms(roomList).contains("lobby open 3,"));
		assertTrue(rooms(roomList), rooms(roomList).contains("club closed 0,") && !rooms(roomList).contains("show"));
	}

	@Test
	public void joinOverIpv6() throws Exception {
		// Room 50 is not seeded in this class's database, yet the connection is expected to
		// succeed.
		ChatClient ann = connect("::1", "50", user(51, "Ann", "user", "online", 50));
		assertEquals("NetConnection.Connect.Success", ann.status);
		// The server reports the loopback in full uncompressed form, not as "::1".
		assertEquals("0:0:0:0:0:0:0:1", ann.await("setIp", 10)[0]);
	}

	/** The open rooms of roomList_so as "name status user_count, ...". */
	static String rooms(IClientSharedObject roomList) {
		StringBuilder rooms = new StringBuilder();
		// The empty default keeps this working before the room list's first sync, so the until
		// loops simply retry.
		for (Object room : (List<?>) roomList.getAttribute("rooms", new ArrayList<Object>())) {
			Map<?, ?> item = (Map<?, ?>) room;
			rooms.append(item.get("name") + " " + item.get("status") + " " + item.get("user_count") + ", ");
		}
		return rooms.toString();
	}

	@Test
	public void bannedAddressIsRefusedUntilTheBanEnds() throws Exception {
		// 127.0.0.0 - 127.0.0.255
		sql("INSERT INTO ban_ip (ip_from, ip_to, ends_at) VALUES (?, ?, ?)", 2130706432L, 2130706687L, 0);
		// Only success is ruled out: a refused join may show "closed" or another code.
		assertNotEquals("NetConnection.Connect.Success", connect("40", user(41, "Bob", "user", "online", 40)).status);
		// The refused join leaves user 41 offline.
		assertEquals("offline", value("SELECT status FROM users WHERE id = ?", 41));

		// Moves the ban's end 60 s into the past; the earlier refusal shows that an ends_at of 0
		// counted as an active ban.
		sql("UPDATE ban_ip SET ends_at = UNIX_TIMESTAMP() - ?", 60);
		assertEquals("NetConnection.Connect.Success", connect("40", user(41, "Bob", "user", "online", 40)).status);
	}

	@Test
	public void leaveRoom() throws Exception {
		// A temporary room owned by Max (22); once he leaves, no room may list him as owner.
		sql("INSERT INTO rooms (id, name, temporary, owner) VALUES (?, ?, ?, ?)", 21, "private", 1, 22);
		ChatClient staying = connect("20", user(21, "Ann", "user", "online", 20));
		IClientSharedObject userList = staying.follow("userList_so");
		staying.follow("textChat_so");
		ChatClient leaving = connect("20", user(22, "Max", "user", "online", 20));
		until(10, () -> userList.getAttribute("user_22") != null);
		// Clearing the received calls makes alert return the leave message, not an earlier join's.
		staying.received.clear();

		leaving.disconnect();
		assertEquals("[disconnect, Max, user]", alert(staying));
		until(10, () -> userList.getAttribute("user_22") == null);
		// the room's count is what setStatus writes last
		until(10, () -> Integer.valueOf(1).equals(value("SELECT user_count FROM rooms WHERE id = ?", 20)));
		assertEquals("offline", value("SELECT status FROM users WHERE id = ?", 22));
		// COUNT(*) is a Long here, hence 0L; no session of Max may be left open.
		assertEquals(0L, value("SELECT COUNT(*) FROM users_session WHERE user_id = ? AND date_end = 0", 22));
		assertEquals(0L, value("SELECT COUNT(*) FROM rooms WHERE owner = ?", 22));
	}

	@Test
	public void ownerLeavingTranslationClosesIt() throws Exception {
		// User 31 has no users row here, yet can still join and act as owner.
		ChatClient owner = connect("30", user(31, "Tom", "user", "online", 30));
		ChatClient viewer = connect("30", user(32, "Eve", "user", "online", 30));
		Map<String, Object> roomData = new HashMap<String, Object>();
		roomData.put("name", "show");
		roomData.put("rtype", "t");
		roomData.put("owner", 31);
		// Marks the room as a translation owned by Tom (31); his disconnect must send the room's
		// name to Eve through closeTranslation.
		owner.call("changeRoomData", roomData);
		owner.disconnect();
		assertEquals("show", viewer.await("closeTranslation", 10)[0]);
	}
}
