package com.telverix.commsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import in.capillary.ifaces.nsadmin.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.thrift.server.TServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebengageTransMobilePushTest {

	private static TServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = CommSvcClientTest.startCommEngine();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * The luid is derived from the value, for example luid-android-2, so the body's luid can be
	 * checked for each channel.
	 */
	private static MobilePushCommChannel channel(String type, String value, boolean primary) {
		MobilePushCommChannel channel = new MobilePushCommChannel();
		channel.setType(type);
		channel.setValue(value);
		channel.setPrimary(primary);
		channel.setAttributes(Collections.singletonMap("luid", "luid-" + value));
		return channel;
	}

	/**
	 * All four channel values are passed to the read-back, so a push to a channel that should have
	 * been skipped would still be counted.
	 */
	private static final List<String> CHANNELS = Arrays.asList("android-1", "android-2", "android-3", "ios-1");

	private static Map<String, MobilePushResponse> push(String cuid, String receiver) throws Exception {
		WebengageUserDetails userDetails = new WebengageUserDetails();
		userDetails.setCuid(cuid);
		userDetails.setNotificationReceiver(receiver);
		// android-1 is not primary and android-2 is the first primary ANDROID channel, so
		// LAST_DEVICE should pick android-2 and ios-1 and skip android-3.
		userDetails.setMobilePushCommChannels(Arrays.asList(channel("ANDROID", "android-1", false),
				channel("ANDROID", "android-2", true), channel("ANDROID", "android-3", true),
				channel("IOS", "ios-1", true)));
		MobilePushMessage message = new MobilePushMessage();
		message.setTitle("Hello");
		message.setMessage("Your order shipped");
		message.setCtaLink("app://orders/7");
		message.setCtaType("DEEP_LINK");
		MobilePushSenderDetails senderDetails = new MobilePushSenderDetails();
		senderDetails.setOrgId(50);
		senderDetails.setSender("shop");
		senderDetails.setClientId(9);
		// campaignId and variationId are left null, so the first test can check that a null value
		// gets no header.
		senderDetails.setAuthToken("token");
		senderDetails.setLiscenceCode("lic-50");
		return new WebengageTransMobilePush(message, userDetails, senderDetails).send();
	}

	@Test
	public void lastDeviceSendsTheFirstPrimaryChannelOfEachTypeWithBodyAndHeaders() throws Exception {
		Map<String, MobilePushResponse> responses = push("cuid-last", "LAST_DEVICE");

		// The responses are keyed by channel value, one entry per channel that was sent to.
		assertEquals(new HashSet<String>(Arrays.asList("android-2", "ios-1")), responses.keySet());
		// The limit of 10 is above the four possible matches, so a count of 2 shows that no other
		// channel got a push.
		List<Message> pushes = new CommSvcClient().getLastNMobilePushMessages(50, "lic-50", "cuid-last", CHANNELS, 10, 3000);
		assertEquals(2, pushes.size());
		for (Message push : pushes) {
			MobilePushResponse response = responses.get(push.getReceiver());
			assertEquals("SUCCESS", response.getStatus());
			assertEquals(response.getNsadminId(), push.getMessageId());
		}
		// The read-back is newest first, and the send order of the two types is not asserted, so
		// the Android push is picked out by its receiver.
		Message android = pushes.get(0).getReceiver().equals("android-2") ? pushes.get(0) : pushes.get(1);
		assertEquals("ANDROID", android.getMessageClass());
		assertEquals("Hello", android.getMessage());
		assertEquals("shop", android.getSender());
		assertEquals(9, android.getClientId());
		// The sender details travel as additional headers on the Message, next to clientId and
		// sender, which are plain fields.
		assertEquals("token", android.getAdditionalHeaders().get("authToken"));
		assertFalse(android.getAdditionalHeaders().containsKey("campaignId"));
		// The body is JSON with the channel value as communicationId, the luid and cuid, the text
		// under expandableDetails.message and the call to action under cta.
		JSONObject body = new JSONObject(android.getBody());
		assertEquals("android-2", body.getString("communicationId"));
		assertEquals("luid-android-2", body.getString("luid"));
		assertEquals("cuid-last", body.getString("cuid"));
		assertEquals("Your order shipped", body.getJSONObject("expandableDetails").getString("message"));
		assertEquals("app://orders/7", body.getJSONObject("cta").getString("actionLink"));
		assertEquals("DEEP_LINK", body.getJSONObject("cta").getString("type"));
	}

	@Test
	public void allSendsEveryChannel() throws Exception {
		Map<String, MobilePushResponse> responses = push("cuid-all", "ALL");

		// ALL ignores the primary flag, so the non-primary android-1 gets a push too.
		assertEquals(4, responses.size());
		assertEquals(4, new CommSvcClient().getLastNMobilePushMessages(50, "lic-50", "cuid-all", CHANNELS, 10, 3000).size());
	}

	@Test
	public void unreachableCommEngineGivesFailureResponses() throws Exception {
		// With nothing listening, send does not throw. Each channel gets a FAILURE response with
		// id -1 and the caught exception.
		CommSvcClientTest.withCommEngineDown(() -> {
			Map<String, MobilePushResponse> responses = push("cuid-down", "ALL");
			assertEquals(4, responses.size());
			for (MobilePushResponse response : responses.values()) {
				assertEquals("FAILURE", response.getStatus());
				assertEquals(-1, response.getNsadminId());
				assertNotNull(response.getException());
			}
		});
	}

	@Test
	public void userDetailsRefuseOtherReceivers() {
		// The receiver is checked when it is set, so an unknown value fails before any send.
		assertThrows(RuntimeException.class, () -> new WebengageUserDetails().setNotificationReceiver("LAST_USED"));
	}
}
