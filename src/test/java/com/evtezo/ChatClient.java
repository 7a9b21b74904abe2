package com.evtezo;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.so.IClientSharedObject;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectMessage;

/**
 * A Flash client of the chat, played with Red5's own RTMP client (AMF0): it connects to a room
 * with one user-data object, records the methods the server calls on it and the messages that the
 * room's shared objects send, follows shared objects and calls server methods.
 */
public class ChatClient extends RTMPClient {
	static int port;
	/** {name, arguments}: client methods by their name, shared object messages as "so.message". */
	final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();
	final String status;

	ChatClient(String host, String room, Map<String, Object> userData) throws Exception {
		CompletableFuture<IPendingServiceCall> result = new CompletableFuture<IPendingServiceCall>();
		connect(host, port, makeDefaultConnectionParams(host, port, "chat/" + room), result::complete,
				userData == null ? null : new Object[] { userData });
		// a refused connection is closed without a status
		Object reply = result.get(10, TimeUnit.SECONDS).getResult();
		status = reply instanceof Map ? (String) ((Map<?, ?>) reply).get("code") : "closed";
	}

	@Override
	protected void onCommand(RTMPConnection conn, Channel channel, Header source, ICommand command) {
		String method = command.getCall().getServiceMethodName();
		if (!method.startsWith("_") && !method.equals("onStatus")) {
			received.add(new Object[] { method, command.getCall().getArguments() });
		}
		super.onCommand(conn, channel, source, command);
	}

	@Override
	protected void onSharedObject(RTMPConnection conn, Channel channel, Header source, SharedObjectMessage message) {
		for (ISharedObjectEvent event : message.getEvents()) {
			if (event.getType() == ISharedObjectEvent.Type.SERVER_SEND_MESSAGE) {
				received.add(new Object[] { message.getName() + "." + event.getKey(), ((List<?>) event.getValue()).toArray() });
			}
		}
		super.onSharedObject(conn, channel, source, message);
	}

	/** The arguments of the last call or message of that name, null when none came. */
	Object[] last(String name) {
		Object[] found = null;
		for (Object[] item : received) {
			if (item[0].equals(name)) {
				found = (Object[]) item[1];
			}
		}
		return found;
	}

	Object[] await(String name, int seconds) throws Exception {
		ChatTest.until(seconds, () -> last(name) != null);
		return last(name);
	}

	IClientSharedObject follow(String name) throws Exception {
		IClientSharedObject so = getSharedObject(name, false);
		so.connect(getConnection());
		ChatTest.until(10, so::isConnected);
		return so;
	}

	Object call(String method, Object... args) throws Exception {
		CompletableFuture<IPendingServiceCall> result = new CompletableFuture<IPendingServiceCall>();
		invoke(method, args, result::complete);
		IPendingServiceCall call = result.get(10, TimeUnit.SECONDS);
		assertTrue(method + " failed: " + call.getException(), call.isSuccess());
		return call.getResult();
	}
}
