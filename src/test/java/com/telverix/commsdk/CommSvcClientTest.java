/*
 * Runs CommSvcClient against NSAdminStandInServer, which is started once on a free port, with the
 * NSADMIN_THRIFT_SERVICE system property pointing service discovery at it. Each test sends
 * messages and reads them back through one of the client's query methods. All tests share one
 * in-memory server, so each test uses its own org ids (10, 20 and 21, 30, 40) to keep other tests'
 * messages out of its filters. WebengageTransMobilePushTest reuses startCommEngine and
 * withCommEngineDown.
 */
package com.telverix.commsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import in.capillary.ifaces.nsadmin.DomainPropertiesGatewayMap;
import in.capillary.ifaces.nsadmin.Message;
import in.capillary.ifaces.nsadmin.MessageClass;
import in.capillary.ifaces.nsadmin.NSAdminException;
import in.capillary.ifaces.nsadmin.NSAdminStandInServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.thrift.server.TServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommSvcClientTest {

	static final String NSADMIN = "NSADMIN_THRIFT_SERVICE";
	private static TServer server;
	private final CommSvcClient client = new CommSvcClient();

	/**
	 * Binding port 0 lets the operating system pick an unused port; the socket is closed before
	 * the number is returned, so the caller can bind it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in comm engine on a free port and points service discovery at it. */
	static TServer startCommEngine() throws Exception {
		int port = freePort();
		TServer started = new NSAdminStandInServer(Arrays.asList(
				new DomainPropertiesGatewayMap(1, MessageClass.SMS, "sms.one", "gw-a"),
				new DomainPropertiesGatewayMap(1, MessageClass.EMAIL, "mail.one", "gw-b"),
				new DomainPropertiesGatewayMap(2, MessageClass.SMS, "sms.two", "gw-c"))).serve(port);
		// The property is set only after serve has bound the port, so service discovery is never
		// pointed at a server that is not listening.
		System.setProperty(NSADMIN, "localhost:" + port);
		return started;
	}

	/**
	 * Works like Runnable but may throw checked exceptions, so client calls can run inside it.
	 */
	interface Call {
		void run() throws Exception;
	}

	/** Runs call with service discovery pointing at a port where nothing listens. */
	static void withCommEngineDown(Call call) throws Exception {
		// The working address is saved so the finally block restores it even when the call throws.
		String address = System.getProperty(NSADMIN);
		// A freshly freed port has nothing listening, so every client call in the block fails to
		// connect.
		System.setProperty(NSADMIN, "localhost:" + freePort());
		try {
			call.run();
		} finally {
			System.setProperty(NSADMIN, address);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = startCommEngine();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static Message message(long inboxId, long orgId, String receiver, String messageClass, String priority) {
		Message message = new Message();
		message.setInboxId(inboxId);
		message.setSendingOrgId(orgId);
		message.setReceiver(receiver);
		message.setMessageClass(messageClass);
		message.setPriority(priority);
		message.setBody("body of " + inboxId);
		return message;
	}

	@Test
	public void sentMessageIsFoundByItsId() throws Exception {
		long id = client.sendMessage(message(5, 10, "+911", "SMS", "HIGH"), 3000);

		// The id returned by sendMessage is the one the server assigned, so it finds exactly that
		// message.
		List<Message> found = client.getMessagesById(Collections.singletonList(id), 3000);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getMessageId());
		assertEquals("body of 5", found.get(0).getBody());
	}

	@Test
	public void multipleMessagesMapInboxIdsToAssignedIdsAndAreFoundByOrgAndReceiver() throws Exception {
		// The returned map is keyed by the inbox ids 21, 22 and 23, and its values are the
		// assigned message ids.
		Map<Long, Long> ids = client.sendMultipleMessages(Arrays.asList(message(21, 20, "a@x.org", "EMAIL", "LOW"),
				message(22, 20, "b@x.org", "EMAIL", "LOW"), message(23, 21, "a@x.org", "EMAIL", "LOW")), 3000);
		assertEquals(3, ids.size());

		// Only inbox 21 matches: inbox 22 has another receiver, and inbox 23 is from org 21.
		List<Message> found = client.getMessagesByOrgAndReceiver(20, "a@x.org", 3000);
		assertEquals(1, found.size());
		assertEquals(ids.get(21L).longValue(), found.get(0).getMessageId());
	}

	@Test
	public void gatewayMapsOfOneOrgAndClass() throws Exception {
		// The server holds SMS and EMAIL maps for org 1 and an SMS map for org 2, so only gw-a
		// matches org 1 with SMS.
		List<DomainPropertiesGatewayMap> maps = client.getDomainPropertiesGatewayMapByOrgAndClass(1, MessageClass.SMS, 3000);
		assertEquals(1, maps.size());
		assertEquals("gw-a", maps.get(0).getGateway());
	}

	@Test
	public void sentMessagesOfOrgClassPriorityAndWindow() throws Exception {
		// start is taken before either send, so both messages fall inside the time window. The LOW
		// one is then excluded by priority alone.
		long start = System.currentTimeMillis();
		long high = client.sendMessage(message(31, 30, "r1", "SMS", "HIGH"), 3000);
		client.sendMessage(message(32, 30, "r2", "SMS", "LOW"), 3000);

		List<Message> sent = client.getSentMessages(30, "SMS", start, System.currentTimeMillis(), "HIGH", 10, 3000);
		assertEquals(1, sent.size());
		assertEquals(high, sent.get(0).getMessageId());
	}

	@Test
	public void unreachableCommEngineGivesNSAdminException() throws Exception {
		withCommEngineDown(() -> {
			// Both a send and a query surface the failed connection as NSAdminException rather
			// than as a transport error.
			assertThrows(NSAdminException.class, () -> client.sendMessage(message(41, 40, "r", "SMS", "HIGH"), 3000));
			assertThrows(NSAdminException.class, () -> client.getMessagesById(Collections.singletonList(1L), 3000));
		});
	}
}
