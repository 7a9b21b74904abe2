/*
 * Runs a chat server application on Red5 that keeps room and user state in a MySQL database. At
 * start it resets room and user rows, and each room scope gets four non-persistent shared objects
 * for its user list, text chat, room list and room data. When a client joins a room other than
 * test, its user data map is checked against an IP ban table, stored on the client and in
 * userList_so, announced in textChat_so and written to the database through setStatus, which also
 * refreshes room counts and pushes the room list to every room. Methods such as kick, ring,
 * changeUserData and the snapshot pair find their targets by walking connections and matching the
 * userData attribute each client carries. The first room join also loads banners for that room and
 * starts a one-minute timer that sends them out in turn.
 */
package com.evtezo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Timer;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.so.ISharedObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the database settings and banner state shared by all rooms of one application instance;
 * every database method opens and closes its own JDBC connection.
 */
public class Application extends ApplicationAdapter {
	protected static Logger log = LoggerFactory.getLogger(Application.class);
	/**
	 * Database settings read into a fresh JDBC URL on each query; appStart already queries the
	 * database, so these are needed by then.
	 */
	public String dbHost;
	public String dbName;
	public String dbUser;
	public String dbPassword;
	/**
	 * Created anew by each loadBanners call and stopped from inside its own listener.
	 */
	private Timer adsTimer;
	/**
	 * Gates banner loading: true until the first room join triggers checkRoom, and set back to
	 * true when the timer finds no clients.
	 */
	private Boolean adsFirst = true;
	/**
	 * Room whose banners are loaded; checkRoom sets it, and it is 0 until then.
	 */
	private int adsRoom = 0;

	/**
	 * Kept from appStart; getConnectionsIter, getRooms and the timer read it, so they rely on
	 * appStart having run.
	 */
	public IScope appScope;
	/**
	 * Queue of banner maps for adsRoom; the timer sends and removes the head each minute and
	 * reloads once the queue is empty.
	 */
	ArrayList<Object> banners;

	public void setDbHost(String val) {
		this.dbHost = val;
	}

	public void setDbName(String val) {
		this.dbName = val;
	}

	public void setDbUser(String val) {
		this.dbUser = val;
	}

	public void setDbPassword(String val) {
		this.dbPassword = val;
	}

	@Override
	public boolean appStart(IScope scope) {
		log.info("***************************************** appStart");
		// Stored before resetRooms so later methods can walk the application's child scopes and
		// connections.
		this.appScope = scope;

		// Starts from a clean state with no one connected: zeroes room user counts, drops
		// temporary rooms and marks every user offline.
		this.resetRooms();

		return true;
	}

	public boolean appConnect(IConnection conn, Object[] params) {
		log.info("***************************************** appConnect: " + conn.getPath());
		return true;
	}

	public void appDisconnect(IConnection conn) {
		log.info("***************************************** appDisconnect: " + conn.getPath());
	}

	@Override
	public boolean roomStart(IScope scope) {
		// The false argument makes each shared object non-persistent; roomData_so has no roomData
		// attribute until a client calls changeRoomData, which is why its readers wrap access in
		// try blocks.
		this.createSharedObject(scope, "userList_so", false);
		this.createSharedObject(scope, "textChat_so", false);
		this.createSharedObject(scope, "roomList_so", false);
		this.createSharedObject(scope, "roomData_so", false);

		return true;
	}

	/**
	 * Runs for each room join; outside the test scope it checks bans, registers and announces the
	 * user, then updates the database.
	 */
	@SuppressWarnings("unchecked")
	public boolean roomConnect(IConnection conn, Object[] params) {
		IClient client = conn.getClient();
		String name = conn.getScope().getName();
		log.info("****************** roomConnect: " + name);
		// The scope named test skips bans, user lists, database writes and banners entirely.
		if (!name.equals("test")) {
			// Returns -1 when not banned, otherwise the ban's ends_at value; 0 marks a ban without
			// end, which still passes the greater-than -1 test.
			int bannedUntil = this.isBannedIP();
			if (bannedUntil > -1) {
				Hashtable<String, Object> message = new Hashtable<String, Object>();
				message.put("code", "ip");
				message.put("expired", bannedUntil);
				// rejectClient is given the map with code ip and the expiry as the reason for
				// refusing this connection.
				this.rejectClient(message);
			}

			// The first connect parameter must be the client's user data map, with utype, status,
			// name and room keys, plus identifier and id for non-guests.
			Map<String, Object> userData = (Map<String, Object>) params[0];
			// The address the server sees overwrites any ip the client sent.
			userData.put("ip", conn.getRemoteAddress());
			if (userData.get("utype").equals("guest")) {
				// Guests get an identifier built from the Red5 client id, such as guest_12, and
				// setId below tells the client this value.
				userData.put("identifier", "guest_" + conn.getClient().getId());
				log.info("*********************** Guest #" + conn.getClient().getId());
			}

			ISharedObject userList_so = this.getSharedObject(conn.getScope(), "userList_so");
			// Keyed by identifier, so a second join with the same identifier replaces the earlier
			// entry.
			userList_so.setAttribute(userData.get("identifier").toString(), userData);

			// Stored on the client so roomDisconnect and the connection-walking methods can find
			// this user later.
			client.setAttribute("userData", userData);

			String status = userData.get("status").toString();
			// Users with status invisible or invisible_for_all join without a chat notice.
			if (!status.equals("invisible") && !status.equals("invisible_for_all")) {
				ISharedObject textChat_so = this.getSharedObject(conn.getScope(), "textChat_so");
				ArrayList<Object> args = new ArrayList<Object>();
				args.add("connect");
				args.add(userData.get("name").toString());
				args.add(userData.get("utype").toString());
				textChat_so.sendMessage("msgAlert", args);
			}

			IServiceCapableConnection service = ((IServiceCapableConnection) conn);
			String utype = userData.get("utype").toString();
			if (utype.equals("guest")) {
				service.invoke("setId", new Object[]{userData.get("identifier").toString()}, null);
				log.info("*********************** Guest identifier: " + userData.get("identifier").toString());
			}

			service.invoke("setIp", new Object[]{conn.getRemoteAddress()}, null);

			// Adds one to the scope's client count; setStatus writes this value as the room's
			// user_count.
			this.setStatus(userData, Red5.getConnectionLocal().getScope().getClients().size() + 1);

			// Only the first join after start, or after the timer stopped for lack of clients,
			// loads banners, and the joining user's room then decides the banners every connection
			// receives.
			if (this.adsFirst) {
				this.checkRoom((Integer) userData.get("room"));
			}
		}

		return true;
	}

	/**
	 * Undoes roomConnect for a leaving client: closes its room with rtype t if the client owns it,
	 * announces the leave, drops it from the user list and records it offline.
	 */
	@SuppressWarnings("unchecked")
	public void roomDisconnect(IConnection conn) {
		log.info("***************************************** roomDisconnect: " + conn.getPath());

		IClient client = conn.getClient();
		String name = conn.getScope().getName();
		if (!name.equals("test")) {
			// The same map roomConnect stored; its status is changed to offline below.
			Map<String, Object> userData = (Map<String, Object>) client.getAttribute("userData");

			// Read before the cleanup steps and passed to setStatus as the room's user count.
			Integer clientsSize = Red5.getConnectionLocal().getScope().getClients().size();

			// Each cleanup step has its own try block, so a missing roomData attribute or shared
			// object does not skip the chat notice, the list removal or the database update.
			try {
				ISharedObject roomData_so = this.getSharedObject(conn.getScope(), "roomData_so");
				Map<String, Object> roomData = (Map<String, Object>) roomData_so.getAttribute("roomData");

				Integer uid = (Integer) userData.get("id");
				String rtype = (String) roomData.get("rtype");
				Integer owner = (Integer) roomData.get("owner");

				// Objects.equals compares the ids without failing when either is null.
				if (rtype.equals("t") && Objects.equals(uid, owner)) {
					this.closeTranslation(userData);
				}
			} catch (Exception e) {
			}

			String status = (String) userData.get("status");
			if (!status.equals("invisible") && !status.equals("invisible_for_all")) {
				try {
					ISharedObject textChat_so = this.getSharedObject(conn.getScope(), "textChat_so");

					ArrayList<Object> args = new ArrayList<Object>();
					args.add("disconnect");
					args.add(userData.get("name").toString());
					args.add(userData.get("utype").toString());
					textChat_so.sendMessage("msgAlert", args);
				} catch (Exception e) {
				}
			}

			try {
				ISharedObject userList_so = this.getSharedObject(conn.getScope(), "userList_so");
				userList_so.removeAttribute(userData.get("identifier").toString());
			} catch (Exception e) {
			}

			// Offline status makes setStatus end the user's session and delete temporary rooms the
			// user owns.
			userData.remove("status");
			userData.put("status", "offline");

			this.setStatus(userData, clientsSize);
		}
	}

	private int isBannedIP() {
		int result = -1;

		String str_ip_addr = Red5.getConnectionLocal().getRemoteAddress();
		String[] quads = str_ip_addr.split("\\.");
		// the ranges are IPv4 numbers: an IPv6 address is in none of them
		if (quads.length != 4) {
			return result;
		}
		// dotted IPv4 address as a single number, matching the ip_from/ip_to ranges
		long ipnum = (Long.parseLong(quads[0]) << 24) + (Long.parseLong(quads[1]) << 16) + (Long.parseLong(quads[2]) << 8) + Long.parseLong(quads[3]);

		try {
			// A failed driver load is only logged; getConnection then throws SQLException, which
			// is logged below and leaves the result at -1.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;

			try {
				stmt = conn.createStatement();
				// Only rows whose range holds ipnum and whose ban has not ended, or has ends_at 0,
				// count; LIMIT 1 means the loop reads at most one row.
				rs = stmt.executeQuery("SELECT * FROM ban_ip WHERE " + ipnum + " >= ip_from AND " + ipnum + " <= ip_to AND (ends_at >= UNIX_TIMESTAMP() OR ends_at = 0) LIMIT 1;");

				while (rs.next()) {
					result = rs.getInt("ends_at");
				}
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			// Query errors are caught in the inner block, so the connection is still closed here.
			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}

		return result;
	}

	// connections of all clients of the application, those in its rooms included
	private Iterator<IConnection> getConnectionsIter() {
		return this.appScope.getClientConnections().iterator();
	}

	/**
	 * Reads name and owner from the current room's roomData and sends closeTranslation with that
	 * name to each application connection whose user id differs from the owner.
	 */
	private void closeTranslation(Map<String, Object> userData) {
		ISharedObject roomData_so = this.getSharedObject(Red5.getConnectionLocal().getScope(), "roomData_so");
		@SuppressWarnings("unchecked")
		Map<String, Object> roomData = (Map<String, Object>) roomData_so.getAttribute("roomData");

		String name = (String) roomData.get("name");
		Integer owner = (Integer) roomData.get("owner");

		Iterator<IConnection> connections = this.getConnectionsIter();
		while (connections.hasNext()) {
			IConnection conn = connections.next();

			IClient client = conn.getClient();
			@SuppressWarnings("unchecked")
			Map<String, Object> ud = (Map<String, Object>) client.getAttribute("userData");

			Number uid = (Number) ud.get("id");
			if (!Objects.equals(uid, owner)) {
				IServiceCapableConnection service = (IServiceCapableConnection) conn;
				service.invoke("closeTranslation", new Object[]{name}, null);
			}
		}
	}

	/**
	 * Disconnects each client in the caller's room scope whose identifier matches; with duplicates
	 * all of them go, and with no match nothing happens.
	 */
	public void kick(String identifier) {
		Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
		Iterator<IClient> iterclients = clients.iterator();
		while (iterclients.hasNext()) {
			IClient client = iterclients.next();

			@SuppressWarnings("unchecked")
			Map<String, Object> userData = (Map<String, Object>) client.getAttribute("userData");

			if (userData.get("identifier").equals(identifier)) {
				client.disconnect();
			}
		}
	}

	/**
	 * Sends ring with the given name to every connection in the application whose user identifier
	 * matches, whatever room it is in.
	 */
	public void ring(String identifier, String name) {
		Iterator<IConnection> connections = this.getConnectionsIter();
		while (connections.hasNext()) {
			IConnection conn = connections.next();
			IClient client = conn.getClient();

			@SuppressWarnings("unchecked")
			Map<String, Object> userData = (Map<String, Object>) client.getAttribute("userData");

			if (userData.get("identifier").equals(identifier)) {
				IServiceCapableConnection service = ((IServiceCapableConnection) conn);
				service.invoke("ring", new Object[]{name}, null);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void changeUserData(Map<String, Object> newUserData) {
		// Stays empty when no connection carries the identifier, which then counts as a status
		// change below.
		String oldStatus = "";

		// a client changes its own data only
		Map<String, Object> own = (Map<String, Object>) Red5.getConnectionLocal().getClient().getAttribute("userData");
		// The caller must send back its current identifier and id unchanged; Objects.equals lets
		// two missing ids match.
		if (!Objects.equals(own.get("identifier"), newUserData.get("identifier")) || !Objects.equals(own.get("id"), newUserData.get("id"))) {
			return;
		}

		Iterator<IConnection> connections = this.getConnectionsIter();
		while (connections.hasNext()) {
			IConnection conn = connections.next();
			IClient client = conn.getClient();
			Map<String, Object> ud = (Map<String, Object>) client.getAttribute("userData");

			String identifier = (String) ud.get("identifier");
			if (identifier.equals(newUserData.get("identifier"))) {
				oldStatus = (String) ud.get("status");

				// Replaces the stored map on every connection with that identifier, so later kicks
				// and disconnects see the new data.
				client.setAttribute("userData", newUserData);
			}
		}

		String newStatus = (String) newUserData.get("status");
		log.info("***************************************** changeUserData: " + newStatus);

		ISharedObject userList_so = this.getSharedObject(Red5.getConnectionLocal().getScope(), "userList_so");
		// The user list entry is replaced even when the status stays the same.
		userList_so.setAttribute(newUserData.get("identifier").toString(), newUserData);

		if (!Objects.equals(oldStatus, newStatus)) {
			// The database and room counts are updated only on a status change, using the caller's
			// room client count.
			this.setStatus(newUserData, Red5.getConnectionLocal().getScope().getClients().size());
		}
	}

	/**
	 * Replaces roomData in the caller's room wholesale; setStatus later adds userCount and
	 * maxCount to whatever map is stored here.
	 */
	public void changeRoomData(Map<String, Object> roomData) {
		log.info(">>> changeRoomData: " + roomData.toString());
		ISharedObject roomData_so = this.getSharedObject(Red5.getConnectionLocal().getScope(), "roomData_so");
		roomData_so.setAttribute("roomData", roomData);
	}

	@SuppressWarnings("unchecked")
	private void getRooms() {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		ArrayList<Object> rooms = new ArrayList<Object>();
		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;

			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery("SELECT * FROM rooms WHERE active = '1' AND rtype = 'r';");
				while (rs.next()) {
					Hashtable<String, Object> item = new Hashtable<String, Object>();
					item.put("id", rs.getInt("id"));
					item.put("name", rs.getString("name"));
					// A non-empty password marks a room closed, an empty one open.
					item.put("status", (rs.getString("password").length() > 0) ? "closed" : "open");
					item.put("user_count", rs.getInt("user_count"));
					item.put("max_users", rs.getInt("max_users"));

					rooms.add(item);
				}
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}

		// Walks every child scope name; a scope without roomList_so, or any other failure, is
		// skipped so the rest still get the list.
		Iterator<String> appiter = this.appScope.getScopeNames().iterator();
		while (appiter.hasNext()) {
			String name = appiter.next();

			try {
				IScope scope = this.appScope.getScope(name);
				ISharedObject roomList_so = this.getSharedObject(scope, "roomList_so");
				roomList_so.setAttribute("rooms", rooms);
			} catch(Exception e) {
			}
		}
	}

	private void resetRooms() {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;

			try {
				stmt = conn.createStatement();
				// The three statements share one try block, so a failure in one skips those after
				// it.
				stmt.executeUpdate("UPDATE rooms SET user_count = 0;");
				stmt.executeUpdate("DELETE FROM rooms WHERE temporary = '1';");
				stmt.executeUpdate("UPDATE users SET status = 'offline', room_id = '0';");
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}

		log.info("*********************** Reset rooms");
	}

	/**
	 * Writes a user's status to the database and sets a room's user count, then copies the count
	 * and the room's max_count into roomData_so and republishes all room lists. Guests skip the
	 * user and session rows, while the room row is updated for every user type.
	 */
	public void setStatus(Map<String, Object> userData, Integer count) {
		Integer id = (Integer) userData.get("id");
		String status = (String) userData.get("status");
		Integer room = (Integer) userData.get("room");
		String utype = (String) userData.get("utype");
		// Stays 0 when the query fails or the room row is absent, and is published as 0.
		Integer maxCount = 0;

		log.info("***************************************** setStatus: " + userData.toString());

		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;

			try {
				stmt = conn.createStatement();

				if (!"guest".equals(utype)) {
					// String.valueOf turns a null status into the text null before escaping; room
					// and id are written in their string forms.
					stmt.executeUpdate("UPDATE users SET status = '" + this.addSlashes(String.valueOf(status)) + "', room_id = '" + room + "', last_login = UNIX_TIMESTAMP() WHERE id = '" + id + "' LIMIT 1;");
					// Ends the user's open session, the one with date_end 0, before a new one may
					// start below.
					stmt.executeUpdate("UPDATE users_session SET date_end = UNIX_TIMESTAMP() WHERE user_id = '" + id + "' AND date_end = '0' LIMIT 1;");

					// Any status other than offline opens a new session in the room; going offline
					// deletes temporary rooms the user owns instead.
					if (!"offline".equals(status)) {
						stmt.executeUpdate("UPDATE rooms SET last_login = UNIX_TIMESTAMP() WHERE id = '" + room + "' LIMIT 1;");
						stmt.executeUpdate("INSERT INTO users_session (user_id, date_start, status, room_id) VALUES('" + id + "', UNIX_TIMESTAMP(), '" + this.addSlashes(String.valueOf(status)) + "', '" + room + "');");
					} else {
						stmt.executeUpdate("DELETE FROM rooms WHERE owner = '" + id + "' AND temporary = '1';");
					}
				}

				// max_count keeps the room's peak count, counting one fewer in an rtype t room;
				// count 5 in such a room with max_count 3 gives user_count 5 and max_count 4,
				// while a max_count of 6 stays 6.
				stmt.executeUpdate("UPDATE rooms SET user_count = '" + count + "', max_count = IF(" + count + " - IF(rtype = 't', 1, 0) > max_count, " + count + " - IF(rtype = 't', 1, 0), max_count) WHERE id = '" + room + "' LIMIT 1;");

				// Reads back the stored peak so roomData_so shows the database value.
				ResultSet rs = stmt.executeQuery("SELECT max_count FROM rooms WHERE id = '" + room + "' LIMIT 1;");

				while (rs.next()) {
					maxCount = rs.getInt("max_count");
				}
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}

		try {
			// Uses the current connection's scope, not the room id in userData; failures, such as
			// no roomData yet, are ignored.
			ISharedObject roomData_so = this.getSharedObject(Red5.getConnectionLocal().getScope(), "roomData_so");
			@SuppressWarnings("unchecked")
			Map<String, Object> roomData = (Map<String, Object>) roomData_so.getAttribute("roomData");
			roomData.remove("userCount");
			roomData.put("userCount", count);
			roomData.remove("maxCount");
			roomData.put("maxCount", maxCount);
			roomData_so.setAttribute("roomData", roomData);
		} catch(Exception e) {
		}

		// Every status change republishes the room list to every room.
		this.getRooms();
	}

	/**
	 * Stores one chat line; name and message must not be null because addSlashes reads their
	 * length, while String.valueOf turns a null utype or snapshot into the text null.
	 */
	public void setChatHistory(Integer id, String name, String utype, Integer room, String message, String snapshot) {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;

			try {
				stmt = conn.createStatement();
				stmt.executeUpdate("INSERT INTO users_history (`user_id`, `user_name`, `user_type`, `room_id`, `message`, `time`, `snapshot`) VALUES('" +
						id + "', '" + this.addSlashes(name) + "', '" + this.addSlashes(String.valueOf(utype)) + "', '" + room + "', '" + this.addSlashes(message) + "', UNIX_TIMESTAMP(), '" + this.addSlashes(String.valueOf(snapshot)) + "');");
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}
	}

	/**
	 * Puts a backslash before double quote, single quote, backslash and braces, and turns newline
	 * into backslash n; it's becomes it\'s. Other characters, carriage return included, pass
	 * unchanged.
	 */
	public String addSlashes(String text) {
		// Capacity covers the case where every character doubles.
		StringBuffer sb = new StringBuffer(text.length() * 2);
		StringCharacterIterator iterator = new StringCharacterIterator(text);
		char character = iterator.current();

		// current on an empty string already returns DONE, so an empty text gives an empty result.
		while (character != CharacterIterator.DONE) {
			if (character == '"') {
				sb.append("\\\"");
			} else if (character == '\'') {
				sb.append("\\'");
			} else if (character == '\\') {
				sb.append("\\\\");
			} else if (character == '\n') {
				sb.append("\\n");
			} else if (character == '{') {
				sb.append("\\{");
			} else if (character == '}') {
				sb.append("\\}");
			} else {
				sb.append(character);
			}
			character = iterator.next();
		}

		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public void requestSnapshot(Integer askerId, String askerName, Integer ownerId, String answerType) {
		Iterator<IConnection> connections = this.getConnectionsIter();
		while (connections.hasNext()) {
			IConnection conn = connections.next();
			IClient client = conn.getClient();
			Map<String, Object> userData = (Map<String, Object>) client.getAttribute("userData");

			if (Objects.equals(userData.get("id"), ownerId)) {
				IServiceCapableConnection service = ((IServiceCapableConnection) conn);
				service.invoke("requestSnapshot", new Object[]{askerId, askerName, ownerId, answerType}, null);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void answerSnapshot(Integer askerId, String ownerName, String answerType, Boolean access) {
		Iterator<IConnection> connections = this.getConnectionsIter();
		while (connections.hasNext()) {
			IConnection conn = connections.next();
			IClient client = conn.getClient();
			Map<String, Object> userData = (Map<String, Object>) client.getAttribute("userData");

			if (Objects.equals(userData.get("id"), askerId)) {
				IServiceCapableConnection service = ((IServiceCapableConnection) conn);
				// The reply adds a trailing true after the four given values.
				service.invoke("answerSnapshot", new Object[]{askerId, ownerName, answerType, access, true}, null);
			}
		}
	}

	/**
	 * Picks the room whose banners apply: c_id when it is non-zero, else the room's own id. Room 7
	 * with c_id 3 gives adsRoom 3, and with c_id 0 it gives 7.
	 */
	private void checkRoom(int id) {
		// Cleared first, so further joins do not start another timer while this one runs.
		this.adsFirst = false;
		log.info("*********************** checkRoom: " + id);

		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;

			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery("SELECT IF (c_id = 0, id, c_id) AS room_id FROM rooms WHERE id = " + id + ";");

				// If no row matches, adsRoom keeps its previous value, which is 0 at first.
				while (rs.next()) {
					this.adsRoom = rs.getInt("room_id");
				}
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}

		log.info("*********************** adsRoom: " + this.adsRoom);

		this.loadBanners();
	}

	/**
	 * Replaces the banner queue with those active now for adsRoom and starts a new timer; the
	 * timer calls this again when the queue runs out.
	 */
	private void loadBanners() {
		log.info("*********************** Banners reload");

		this.banners = new ArrayList<Object>();

		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;

			try {
				stmt = conn.createStatement();
				// Selects banners whose contract and banner are active, that are linked to adsRoom
				// and scheduled for the current weekday and hour, that have started and not
				// stopped, and whose impressions and clicks are -1 or still positive.
				rs = stmt.executeQuery("SELECT ads_baners.id, ads_baners.btype, ads_baners.`text`, ads_baners.text_color, ads_baners.background_color, ads_baners.path, ads_baners.url, ads_baners.groups, ads_baners.gender, ads_baners.place FROM ads_baners " +
						"Inner Join ads_contracts ON ads_baners.contract_id = ads_contracts.id " +
						"Inner Join ads_week ON ads_baners.id = ads_week.banner_id " +
						"Inner Join ads_room ON ads_baners.id = ads_room.banner_id " +
						"WHERE ads_contracts.active =  1 AND " +
						"ads_baners.active =  1 AND " +
						"ads_room.room_id =  " + this.adsRoom + " AND " +
						"ads_week.selected =  1 AND " +
						"ads_week.`day` =  WEEKDAY(NOW()) AND " +
						"ads_week.`hour` =  HOUR(NOW()) AND " +
						"ads_baners.start <  UNIX_TIMESTAMP() AND " +
						"(ads_baners.stop = 0 OR ads_baners.stop > UNIX_TIMESTAMP()) AND " +
						"(ads_baners.impressions = -1 OR ads_baners.impressions > 0) AND " +
						"(ads_baners.clicks = -1 OR ads_baners.clicks > 0);");

				while (rs.next()) {
					Hashtable<String, Object> item = new Hashtable<String, Object>();
					item.put("id", rs.getInt("id"));
					item.put("btype", rs.getInt("btype"));
					item.put("text", rs.getString("text"));
					item.put("textColor", rs.getString("text_color"));
					item.put("backgroundColor", rs.getString("background_color"));
					item.put("path", rs.getString("path"));
					item.put("url", rs.getString("url"));
					item.put("groups", rs.getString("groups"));
					item.put("gender", rs.getString("gender"));
					item.put("place", rs.getInt("place"));

					this.banners.add(item);
				}
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}

		// every minute the next banner goes to all connections; an empty list triggers a reload
		this.adsTimer = new Timer(60000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each tick handles one banner, the head of the queue.
				if (banners.size() > 0) {
					log.info("*********************** Current banner: " + banners.get(0).toString());

					int clients = appScope.getClients().size();
					// With no clients left the timer stops and adsFirst lets the next join restart
					// banners; this tick still sends and removes its banner.
					if (clients < 1) {
						log.info("*********************** Banners stop");
						adsTimer.stop();
						adsFirst = true;
					}

					Iterator<IConnection> connections = getConnectionsIter();
					while (connections.hasNext()) {
						IConnection conn = connections.next();

						@SuppressWarnings("unchecked")
						Hashtable<String, Object> banner = (Hashtable<String, Object>) banners.get(0);

						IServiceCapableConnection service = ((IServiceCapableConnection) conn);
						service.invoke("advertisement", new Object[] {banner}, null);

						// Impressions drop by one for each connection reached, so a banner sent to
						// 3 connections loses 3.
						setBannerImpressions((Integer) banner.get("id"), 1);
					}

					banners.remove(0);
				} else {
					log.info("*********************** Banners reload");

					// Stopped before loadBanners creates its replacement, so only one timer runs;
					// the new timer's first banner follows a minute after this reload.
					adsTimer.stop();
					loadBanners();
				}
			}
		});

		// The first tick comes 60000 ms after start, since the timer's initial delay equals its
		// delay.
		adsTimer.start();
	}

	/**
	 * Lowers impressions by count without going below 0, and the WHERE clause leaves rows with
	 * impressions -1 or 0 alone. Impressions 5 with count 1 gives 4, and impressions 1 gives 0.
	 */
	private void setBannerImpressions(int id, int count) {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			log.info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}

		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + this.dbName + "?user=" + this.dbUser + "&password=" + this.dbPassword);
			Statement stmt = null;

			try {
				stmt = conn.createStatement();
				stmt.executeUpdate("UPDATE ads_baners SET impressions = IF(impressions > " + count + ", impressions - " + count + ", 0) WHERE id = " + id + " AND impressions > 0;");
			} catch (SQLException sqlEx) {
				log.info("sqlexecuteException: " + sqlEx.toString());
			}

			conn.close();
		} catch (SQLException ex) {
			log.info(ex.getMessage());
		}
	}

}
