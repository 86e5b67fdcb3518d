package com.telverix.commsdk;

/**
 * What a push shows: its title, its text and the call to action that it opens.
 */
public class MobilePushMessage {

	/**
	 * Arrives as the message of the pushed Message.
	 */
	private String title;
	/**
	 * Goes into the body as expandableDetails.message.
	 */
	private String message;
	/**
	 * Goes into the body as cta.actionLink, and ctaType as cta.type.
	 */
	private String ctaLink;
	private String ctaType;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getCtaLink() {
		return ctaLink;
	}
	public void setCtaLink(String ctaLink) {
		this.ctaLink = ctaLink;
	}
	public String getCtaType() {
		return ctaType;
	}
	public void setCtaType(String ctaType) {
		this.ctaType = ctaType;
	}
}
