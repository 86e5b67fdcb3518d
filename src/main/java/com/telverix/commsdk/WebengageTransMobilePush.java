/*
 * Builds transactional mobile push messages for one user at construction, and sends them one at a
 * time when send is called. The constructor groups the user's push channels by type. It then picks
 * either one primary channel per type or all channels, depending on the notification receiver
 * setting. Each chosen channel becomes a Message with a JSON body and sender headers. send posts
 * each Message through CommSvcClient and collects a result per receiver. The communicationId,
 * luid, cuid and orgId fields play no part in building or sending.
 */
package com.telverix.commsdk;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import in.capillary.ifaces.nsadmin.Message;
import in.capillary.ifaces.nsadmin.NSAdminException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebengageTransMobilePush {
	
	
	private static final Logger LOG = LoggerFactory.getLogger(WebengageTransMobilePush.class);
	
	private enum MobilePushStatus{
		SUCCESS,
		FAILURE
	}
	
	private String communicationId;
	private String luid;
	private String cuid;
	private long orgId;
	
	/**
	 * Filled once by the constructor and never cleared, so calling send again resends the same
	 * messages.
	 */
	private List<Message> messageObjects = new ArrayList<Message>();
	/**
	 * CommSvcClient keeps no per-call state, so this one instance serves every message sent.
	 */
	private CommSvcClient commSvcClient = new CommSvcClient();
	
	private static final String MESSAGE_TITLE = "title";
	private static final String MESSAGE_LUID = "luid";
	private static final String MESSAGE_CUID = "cuid";
	private static final String MESSAGE_TEXT = "message";
	private static final String MESSAGE_COMMUNICATION_ID = "communicationId";
	private static final String MESSAGE_CTA = "cta";
	private static final String CTA_ACTION_LINK = "actionLink";
	private static final String CTA_ACTION_TYPE = "type";
	private static final String EXPANDABLE_DETAILS = "expandableDetails";
	private static final String MESSAGE_STYLE = "style";
	private static final String MESSAGE_STYLE_TEXT = "BIG_TEXT";
	
	public WebengageTransMobilePush(MobilePushMessage message, 
			WebengageUserDetails userDetails, MobilePushSenderDetails senderDetails) {
		constructMessages(message, userDetails, senderDetails);
	}

	/**
	 * Each message is sent with a 6000 ms timeout. NSAdminException is caught per message and
	 * recorded as id -1, FAILURE and the exception, so one failure does not stop the rest. A
	 * TException escapes instead, dropping the results gathered so far and the unsent messages.
	 * Results are keyed by receiver, so two messages with the same receiver keep only the later
	 * result.
	 */
	public Map<String, MobilePushResponse> send() throws TException {
		Map<String,MobilePushResponse> pushResponseMap = new HashMap<String,MobilePushResponse>();
		for (Message message : messageObjects) {
			MobilePushResponse pushResponse = new MobilePushResponse();
			try {
				LOG.info("going to send trans message :{}",message);
				long nsadminId = commSvcClient.sendMessage(message, 6000);
				pushResponse.setNsadminId(nsadminId);
				pushResponse.setStatus(MobilePushStatus.SUCCESS.name());
			} catch (NSAdminException e) {
				LOG.error("got nsadmin exception while trying to send message: {}", e); 
				pushResponse.setNsadminId(-1);
				pushResponse.setStatus(MobilePushStatus.FAILURE.name());
				pushResponse.setException(e);
			}
			pushResponseMap.put(message.getReceiver(), pushResponse);
		}
		return pushResponseMap;
	}

	/**
	 * A channel whose Message cannot be built is logged and skipped. The map returned by send can
	 * therefore have fewer entries than channels chosen.
	 */
	private void constructMessages(MobilePushMessage message, WebengageUserDetails userDetails, MobilePushSenderDetails senderDetails) {
		Map<String, List<MobilePushCommChannel>> commChannelGroups = groupCommChannels(userDetails.getMobilePushCommChannels());
		String cuid = userDetails.getCuid();
		List<MobilePushCommChannel> commChannelList = constructCommChannels(userDetails, commChannelGroups);
		for(MobilePushCommChannel commChannel : commChannelList) {
			String messageBlob = constructMessageBody(message, cuid, commChannel);
			try{
				messageObjects.add(constructMessageObject(messageBlob, cuid, senderDetails, commChannel, message.getTitle()));
			} catch(Exception e){
				LOG.error("error happened while constructing message object: ", e);
			}
		}
	}

	private List<MobilePushCommChannel> constructCommChannels(
			WebengageUserDetails userDetails,
			Map<String, List<MobilePushCommChannel>> commChannelGroups) {
		List<MobilePushCommChannel> commChannelList = Lists.newArrayList();
		// Only LAST_DEVICE, in any letter case, limits sending to primary channels, and any other
		// value sends to every channel. A null setting throws NullPointerException.
		if(userDetails.getNotificationReceiver().equalsIgnoreCase("LAST_DEVICE")) {
			commChannelList.addAll(fetchPrimaryCommChannels(commChannelGroups));
		} else {
			commChannelList.addAll(fetchAllCommChannels(commChannelGroups));
		}
		return commChannelList;
	}

	private List<MobilePushCommChannel> fetchAllCommChannels(Map<String, List<MobilePushCommChannel>> commChannelGroups) {
		List<MobilePushCommChannel> allCommChannels = Lists.newArrayList();
		for (List<MobilePushCommChannel> mobilePushCommChannels : commChannelGroups.values()) {
			allCommChannels.addAll(mobilePushCommChannels);
		}
		return allCommChannels;
	}

	/**
	 * Takes at most one channel per type: the first one marked primary, in input order. A type
	 * with no primary channel contributes nothing. For example, channels A (type X, not primary),
	 * B (X, primary), C (X, primary) and D (type Y, not primary) yield only B.
	 */
	private List<MobilePushCommChannel> fetchPrimaryCommChannels(Map<String, List<MobilePushCommChannel>> commChannelGroups) {
		List<MobilePushCommChannel> primaryChannels = Lists.newArrayList();
		for (String messageClass : commChannelGroups.keySet()) {
			for(MobilePushCommChannel commChannel : commChannelGroups.get(messageClass)) {
				if(commChannel.getPrimary()) {
					primaryChannels.add(commChannel);
					break;
				}
			}
		}
		return primaryChannels;
	}

	/**
	 * Channels keep their input order within each type. The types themselves come out in HashMap
	 * order, so the order of messages across types is not fixed.
	 */
	private Map<String, List<MobilePushCommChannel>> groupCommChannels(
			List<MobilePushCommChannel> mobilePushCommChannels) {
		Map<String, List<MobilePushCommChannel>> commChannelMap = Maps.newHashMap();
		for (MobilePushCommChannel mobilePushCommChannel : mobilePushCommChannels) {
			if(!commChannelMap.containsKey(mobilePushCommChannel.getType())) {
				commChannelMap.put(mobilePushCommChannel.getType(), Lists.<MobilePushCommChannel>newArrayList());
			}
			commChannelMap.get(mobilePushCommChannel.getType()).add(mobilePushCommChannel);
		}
		return commChannelMap;
	}

	/**
	 * The receiver is the channel value and the message class is the channel type. Inbox and
	 * message ids are always 1, the campaign id is -1 and the priority is HIGH. The scheduled
	 * timestamp is taken when the object is constructed, not when send runs. The title goes into
	 * the message field and the JSON blob into the body.
	 */
	private Message constructMessageObject(final String messageBlob, String cuid, MobilePushSenderDetails senderDetails, MobilePushCommChannel commChannel, String title) {
		List<String> messageTags = new ArrayList<String>();
		messageTags.add("transaction");
		Message message = new Message();
		message.setInboxId(1);
		message.setMessageId(1);
		message.setReceiver(commChannel.getValue());
		message.setMessageClass(commChannel.getType());
		message.setSendingOrgId(senderDetails.getOrgId());
		message.setScheduledTimestamp(System.currentTimeMillis());
		message.setCampaignId(-1);
		message.setPriority("HIGH");
		message.setMessage(title);
		message.setBody(messageBlob);
		message.setSender(senderDetails.getSender());
		message.setClientId(senderDetails.getClientId());
		message.setTags(messageTags);
		message.setAdditionalHeaders(connstructAdditionalHeaders(senderDetails, cuid));
		return message;
	}
	
	/**
	 * Skipping nulls means the header map never holds a null value.
	 */
	private void addAdditionalHeadersIfNotNull(Map<String, String> additionalHeaders, String mapKey, String mapValue) {
		if (null != mapValue) {
			additionalHeaders.put(mapKey, mapValue);
		}
	}

	/**
	 * Yields up to five headers. For example, a sender whose campaign and variation ids are null
	 * produces only authToken, licenseCode and cuid, and cuid too is left out when it is null.
	 */
	private Map<String, String> connstructAdditionalHeaders(
			MobilePushSenderDetails senderDetails, String cuid) {
		Map<String, String> additionalHeaders = new HashMap<String, String>();
		
		addAdditionalHeadersIfNotNull(additionalHeaders, "authToken", senderDetails.getAuthToken());
		addAdditionalHeadersIfNotNull(additionalHeaders, "campaignId", senderDetails.getCampaignId());
		addAdditionalHeadersIfNotNull(additionalHeaders, "variationId", senderDetails.getVariationId());
		addAdditionalHeadersIfNotNull(additionalHeaders, "licenseCode", senderDetails.getLiscenceCode());
		addAdditionalHeadersIfNotNull(additionalHeaders, "cuid", cuid);
		return additionalHeaders;
	}

	/**
	 * communicationId repeats the channel value, and luid is read from the channel's attributes.
	 * org.json's put drops the key for a null value, so a null title or luid leaves that field
	 * out. If a put throws, the error is logged and the fields added so far are still returned.
	 */
	private String constructMessageBody(MobilePushMessage message, String cuid, MobilePushCommChannel commChannel) {
		JSONObject messageJson = new JSONObject();
		try {
			messageJson.put(MESSAGE_COMMUNICATION_ID, commChannel.getValue());
			messageJson.put(MESSAGE_TITLE, message.getTitle());
			messageJson.put(MESSAGE_CUID, cuid);
			messageJson.put(MESSAGE_LUID, commChannel.getAttributes().get("luid"));
			messageJson.put(MESSAGE_TEXT, message.getMessage());
			messageJson.put(MESSAGE_CTA, constructCtaJson(message.getCtaLink(), message.getCtaType()));
			// The message text appears twice: at the top level and inside expandableDetails with
			// the BIG_TEXT style.
			messageJson.put(EXPANDABLE_DETAILS, constructExpandableDetails(message.getMessage()));
		} catch (JSONException e) {
			LOG.error("error happened while constructing message blob: ", e);
		}
		return messageJson.toString();
	}
	
	/**
	 * A failing put is only logged, so the result can be empty or partial, but it is never null.
	 */
	private JSONObject constructCtaJson(final String ctaLink, final String ctaType) {
		JSONObject ctaJson = new JSONObject();
		try {
			ctaJson.put(CTA_ACTION_LINK, ctaLink);
			ctaJson.put(CTA_ACTION_TYPE, ctaType);
		} catch (JSONException e) {
			LOG.error("error happened while constructing cta. ctaType: " + ctaLink + " ctaLink: " + ctaLink);
		}
		return ctaJson;
	}
	
	/**
	 * As with the call-to-action object, a failing put leaves a partial object rather than an
	 * exception.
	 */
	private JSONObject constructExpandableDetails(final String messageText) {
		JSONObject expandableDetailsJson = new JSONObject();
		try {
			expandableDetailsJson.put(MESSAGE_STYLE, MESSAGE_STYLE_TEXT);
			expandableDetailsJson.put(MESSAGE_TEXT, messageText);
		} catch (JSONException e) {
			LOG.error("error happened while constructing expandable details: {}", e);
		}
		return expandableDetailsJson;
	}
	
	public String getCommunicationId() {
		return communicationId;
	}

	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}

	public String getLuid() {
		return luid;
	}

	public void setLuid(String luid) {
		this.luid = luid;
	}

	public String getCuid() {
		return cuid;
	}

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
