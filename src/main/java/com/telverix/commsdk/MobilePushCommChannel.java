package com.telverix.commsdk;

import java.util.Map;

/**
 * One device of a user. type is the message class (ANDROID, IOS), value the receiver that is also
 * the communication id, and attributes hold the device's "luid".
 */
public class MobilePushCommChannel {

	private String type;
	private String value;
	/**
	 * With "LAST_DEVICE" only the first primary channel of each type is sent, as the push tests
	 * show.
	 */
	private boolean primary;
	/**
	 * The "luid" entry becomes the luid field of the push body.
	 */
	private Map<String, String> attributes;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean getPrimary() {
		return primary;
	}
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
