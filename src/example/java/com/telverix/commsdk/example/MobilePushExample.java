/*
 * Builds one user with an Android and an iOS device, a push message and sender details, then sends
 * the push to both devices through WebengageTransMobilePush. It prints each device's status and
 * comm engine id. It then reads the pushes back with CommSvcClient, passing the same org, licence
 * code, cuid and device tokens that were used for the send.
 */
package com.telverix.commsdk.example;

import com.telverix.commsdk.CommSvcClient;
import com.telverix.commsdk.MobilePushCommChannel;
import com.telverix.commsdk.MobilePushMessage;
import com.telverix.commsdk.MobilePushResponse;
import com.telverix.commsdk.MobilePushSenderDetails;
import com.telverix.commsdk.WebengageTransMobilePush;
import com.telverix.commsdk.WebengageUserDetails;

import in.capillary.ifaces.nsadmin.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Sends one push to both devices of a user through the comm engine, then reads the pushes back.
 */
public class MobilePushExample {

	/**
	 * Every channel here is primary, and its luid attribute is copied into the push body under
	 * "luid", as WebengageTransMobilePushTest checks.
	 */
	private static MobilePushCommChannel channel(String type, String value, String luid) {
		MobilePushCommChannel channel = new MobilePushCommChannel();
		channel.setType(type);
		channel.setValue(value);
		channel.setPrimary(true);
		channel.setAttributes(Collections.singletonMap("luid", luid));
		return channel;
	}

	public static void main(String[] args) throws Exception {
		WebengageUserDetails userDetails = new WebengageUserDetails();
		userDetails.setCuid("cuid-42");
		// With ALL every channel gets a push; LAST_DEVICE would send only the first primary
		// channel of each type.
		userDetails.setNotificationReceiver("ALL");
		userDetails.setMobilePushCommChannels(Arrays.asList(channel("ANDROID", "android-token-1", "luid-1"),
				channel("IOS", "ios-token-1", "luid-2")));

		MobilePushMessage message = new MobilePushMessage();
		message.setTitle("Order shipped");
		message.setMessage("Your order 1234 is on its way.");
		message.setCtaLink("https://example.org/orders/1234");
		message.setCtaType("DEEP_LINK");

		MobilePushSenderDetails senderDetails = new MobilePushSenderDetails();
		senderDetails.setOrgId(100);
		senderDetails.setSender("shop");
		senderDetails.setClientId(7);
		senderDetails.setLiscenceCode("licence-1");

		// The map is keyed by channel value, here android-token-1 and ios-token-1. A device whose
		// send fails still gets an entry, with status FAILURE and id -1, so the loop prints
		// failures too.
		Map<String, MobilePushResponse> responses = new WebengageTransMobilePush(message, userDetails, senderDetails).send();
		for (Map.Entry<String, MobilePushResponse> response : responses.entrySet()) {
			System.out.println(response.getKey() + ": " + response.getValue().getStatus() + " id "
					+ response.getValue().getNsadminId());
		}
		// The 10 is the most pushes to return for these tokens.
		for (Message push : new CommSvcClient().getLastNMobilePushMessages(100, "licence-1", "cuid-42",
				Arrays.asList("android-token-1", "ios-token-1"), 10, 6000)) {
			System.out.println(push.getMessageId() + " " + push.getMessageClass() + " " + push.getReceiver() + " "
					+ push.getBody());
		}
	}
}
