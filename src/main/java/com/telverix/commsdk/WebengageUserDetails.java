/*
 * Holds a user id, a notification receiver mode and a list of mobile push channels. The mode is
 * stored as a private enum but passed in and out as a string, so the setter checks input against
 * the enum constants and the getter returns a constant's name.
 */
package com.telverix.commsdk;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebengageUserDetails {

	private String cuid;
	private NotificationReceiver notificationReceiver;
	private List<MobilePushCommChannel> mobilePushCommChannels;

	Logger LOG = LoggerFactory.getLogger(WebengageUserDetails.class);

	private enum NotificationReceiver {
        LAST_DEVICE, ALL
    }

	public String getCuid() {
		return cuid;
	}
	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public String getNotificationReceiver() {
		return notificationReceiver.name();
	}
	public void setNotificationReceiver(String notificationReceiver) {
		try {
			// Matching is exact and case-sensitive: "ALL" is accepted, while "all", "Last_Device"
			// or null fail and are logged before being rethrown.
			this.notificationReceiver = NotificationReceiver.valueOf(notificationReceiver);
		} catch (Exception e) {
			LOG.error("invalid comm channel: " + notificationReceiver, e);
			throw new InvalidNotificationReceiverException(notificationReceiver);
		}
	}
	
	public List<MobilePushCommChannel> getMobilePushCommChannels() {
		return mobilePushCommChannels;
	}
	public void setMobilePushCommChannels(List<MobilePushCommChannel> mobilePushCommChannels) {
		this.mobilePushCommChannels = mobilePushCommChannels;
	}

	/**
	 * The class is private and unchecked, so outside callers can only catch it as a
	 * RuntimeException.
	 */
	private class InvalidNotificationReceiverException extends RuntimeException {

		public InvalidNotificationReceiverException(String notificationReceiver) {
			super("invalid notification receiver passed: " + notificationReceiver);
		}

	}
}
