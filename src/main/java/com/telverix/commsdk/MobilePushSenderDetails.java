package com.telverix.commsdk;

/**
 * Who sends a push. orgId and clientId go into the Message; the strings go into its additional
 * headers, where a null one is left out.
 */
public class MobilePushSenderDetails {

	/**
	 * Set as the push's sending org. The tests read pushes back with this same org and licence
	 * code.
	 */
	private long orgId;
	/**
	 * Becomes the sender of the pushed Message.
	 */
	private String sender;
	/**
	 * Becomes its clientId. Unset, it stays 0.
	 */
	private long clientId;
	/**
	 * Sent as the "authToken" additional header. Left unset, like campaignId here, it gives no
	 * header.
	 */
	private String authToken;
	private String campaignId;
	private String variationId;
	private String liscenceCode;

	public long getOrgId() {
		return orgId;
	}
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public long getClientId() {
		return clientId;
	}
	public void setClientId(long clientId) {
		this.clientId = clientId;
	}
	public String getAuthToken() {
		return authToken;
	}
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	public String getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}
	public String getVariationId() {
		return variationId;
	}
	public void setVariationId(String variationId) {
		this.variationId = variationId;
	}
	public String getLiscenceCode() {
		return liscenceCode;
	}
	public void setLiscenceCode(String liscenceCode) {
		this.liscenceCode = liscenceCode;
	}
}
