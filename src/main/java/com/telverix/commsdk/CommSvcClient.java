/*
 * Wraps calls to a Thrift NSAdminService that is located through service discovery. Each public
 * method opens a fresh socket connection to a server picked round-robin, using the caller's
 * timeout in milliseconds. It then makes one remote call and closes the transport in a finally
 * block, so no connection outlives a call and instances carry no state. Failing to connect always
 * surfaces as NSAdminException. Thrift TException is passed through by sendMessage,
 * sendMultipleMessages and getLastNMobilePushMessages, and wrapped by the other methods.
 */
package com.telverix.commsdk;

import com.telverix.servicediscovery.Service;
import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.model.Module;
import com.telverix.servicediscovery.model.SelectionPolicy;

import in.capillary.ifaces.nsadmin.DomainPropertiesGatewayMap;
import in.capillary.ifaces.nsadmin.Message;
import in.capillary.ifaces.nsadmin.MessageClass;
import in.capillary.ifaces.nsadmin.NSAdminException;
import in.capillary.ifaces.nsadmin.NSAdminService;

import java.net.ConnectException;
import java.util.List;
import java.util.Map;

import org.apache.http.annotation.ThreadSafe;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is kept give access to comm engine system functionality It
 * provides method to send message, send bulk message and get a message from
 * queue
 * 
 * 
 */

@ThreadSafe
public class CommSvcClient {
	static {
		// Runs once when the class is loaded, so the module is registered with service discovery
		// before any lookup made below.
		ServiceDiscovery.setModule(new Module("comm-sdk", "1.0.0"));
	}

	/** Logger */
	private static final Logger logger = LoggerFactory.getLogger(CommSvcClient.class);

	/*
	 * private getter for CommSystem thrift client
	 */
	private NSAdminService.Client getCommEngineThriftClient(int timeOutInMillis) throws ConnectException {
		// Each ROUND_ROBIN lookup may return a different server, so consecutive calls from one
		// instance can reach different hosts. The timeout is given to the TSocket, where it bounds
		// both connecting and each read. Because only ConnectException leaves this method, the
		// catch-all in every caller turns a connection failure into NSAdminException.
		NSAdminService.Client nsClient = null;
		try {
			
			Service commengineThriftService = ServiceDiscovery.getInstance().get(KnownService.NSADMIN_THRIFT_SERVICE, SelectionPolicy.ROUND_ROBIN);
			TTransport transport = new TSocket(commengineThriftService.getAddress(), commengineThriftService.getPort(), timeOutInMillis);
			transport.open();
			TProtocol protocol = new TBinaryProtocol(transport);
			nsClient = new NSAdminService.Client(protocol);
		} catch (Exception e) {
			logger.error("Failed to create communication system client : "+ e.getMessage());
			// Rethrows a ConnectException cause as it is; any other failure is wrapped in one
			// that keeps its message and cause.
			Throwable cause = e.getCause();
			if (cause instanceof ConnectException) {
				throw (ConnectException) cause;
			}
			ConnectException connectException = new ConnectException(e.getMessage());
			connectException.initCause(e);
			throw connectException;
		}
		return nsClient;
	}

	/**
	 * Send the given message to thrift interface of comm engine
	 * 
	 * @param message
	 *            Message object containing info about sender, receiver
	 *            priority, body etc
	 * @return messageId correspondng to the given message
	 * @throws NSAdminException
	 * @throws TException
	 */

	public long sendMessage(Message message, int timeOutInMillis)
			throws NSAdminException, TException {
		// Returns the id assigned by the server. Thrift errors from the call are rethrown
		// unchanged. Any other failure, including failing to connect, becomes an NSAdminException
		// whose two fields both carry the cause's message. The transport is closed whether the
		// call succeeds or throws.
		NSAdminService.Client client = null;
		try {
			client = getCommEngineThriftClient(timeOutInMillis);
			long mId = client.sendMessage(message);
			logger.debug("Message Id : " + mId);
			return mId;
		} catch (TException e) {
			logger.error("got thrift error while sending message: {}" + message, e);
			throw e;
		} catch (Exception e) {
			logger.error("got generic error while sending message: {}" + message, e);
			throw new NSAdminException(e.getMessage(),
					e.getMessage());
		} finally {
			closeThriftClient(client);
		}
	}

	/**
	 * Unlike sendMessage, every failure here becomes NSAdminException, Thrift errors included. The
	 * connection is still closed in the finally block.
	 */
	public List<DomainPropertiesGatewayMap> getDomainPropertiesGatewayMapByOrgAndClass(long orgId,
			MessageClass messageClass, int timeOutInMillis) throws NSAdminException {
		NSAdminService.Client client = null;
		try {
			client = getCommEngineThriftClient(timeOutInMillis);
			return client.getDomainPropertiesGatewayMapByOrg(orgId, messageClass);
		}catch (Exception e) {
			logger.error("got generic error while sending message: {}" + e);
			throw new NSAdminException(e.getMessage(), e.getMessage());
		} finally {
			closeThriftClient(client);
		}
	}
	
	/**
	 * Method will send list of messages, which shall return map of message
	 * class to corresponding messageIds
	 * 
	 * @param messages
	 *            List of Message objects containing info about sender, receiver
	 *            priority, body etc
	 * @return Map of message Ids sent to other components of comm engine
	 * @throws NSAdminException
	 * @throws TException
	 */
	public Map<Long, Long> sendMultipleMessages(List<Message> messages, int timeOutInMillis)
			throws NSAdminException, TException {
		// Returns the server's map unchanged. TException passes through, and any other failure,
		// such as a refused connection, becomes NSAdminException.
		NSAdminService.Client client = null;
		try {
			client = getCommEngineThriftClient(timeOutInMillis);
			Map<Long, Long> listOfMsgs = client.sendMultipleMessages(messages);
			logger.debug("returning from commengine");
			logger.trace("Returning messageIds " + listOfMsgs);
			return listOfMsgs;
		} catch (TException e) {
			throw e;
		} catch (Exception e) {
			throw new NSAdminException(e.getMessage(),
					e.getMessage());
		} finally {
			closeThriftClient(client);
		}
	}

	/**
	 * Passes every filter to the server unchanged. TException is rethrown as it is, and other
	 * failures are wrapped in NSAdminException.
	 */
	public List<Message> getLastNMobilePushMessages(long orgId, String licenseCode, String cuid, List<String> communicationIds,
			int notificationCount, int timeOutInMillis) throws NSAdminException, TException {
		NSAdminService.Client client = null;
		try {
			client = getCommEngineThriftClient(timeOutInMillis);
			return client.getLastNMobilePushMessages(orgId, licenseCode, cuid, communicationIds, notificationCount);
		} catch (TException e) {
			throw e;
		} catch (Exception e) {
			throw new NSAdminException(e.getMessage(), e.getMessage());
		} finally {
			closeThriftClient(client);
		}
	}
	/**
	 * Reaches the transport through the output protocol. The client was built with a single
	 * protocol, so input and output share this one transport, and closing it ends the connection.
	 * A null client, as left when connecting failed, is skipped.
	 */
	private void closeThriftClient(NSAdminService.Client nsadminClient) {
		if (nsadminClient != null) {
			TProtocol tProtocol = nsadminClient.getOutputProtocol();
			if (tProtocol != null) {
				TTransport tTransport = tProtocol.getTransport();
				tTransport.close();
			}
		}
	}

	/**
	 * TException is declared, but every failure, Thrift ones included, is rethrown as
	 * NSAdminException carrying the cause's message.
	 */
	public List<Message> getMessagesById(List<Long> messageIds, int timeOutInMillis)
			throws TException, NSAdminException {
		
		NSAdminService.Client nsClient = null;
		try {
			nsClient = getCommEngineThriftClient(timeOutInMillis);
			List<Message> result = nsClient.getMessagesById(messageIds);
			logger.trace("Result : " + result);
			return result;
		} catch (Exception e) {
			throw new NSAdminException(e.getMessage(),
					e.getMessage());
		} finally {
			closeThriftClient(nsClient);
		}
	}
	/**
	 * Logs the query at debug level, then follows the same connect, call and close steps as
	 * getMessagesById, wrapping every failure in NSAdminException.
	 */
	public List<Message> getMessagesByOrgAndReceiver(long orgId ,String receiver, int timeOutInMillis)
			throws TException, NSAdminException {
		logger.debug("orgId: "+orgId + " receiver: "+ receiver +" timeout: " + timeOutInMillis);
		NSAdminService.Client nsClient = null;
		try {
			nsClient = getCommEngineThriftClient(timeOutInMillis);
			List<Message> result = nsClient.getMessagesByReceiver(orgId,receiver);
			logger.trace("Result " + result);
			return result;
		} catch (Exception e) {
			throw new NSAdminException(e.getMessage(),
					e.getMessage());
		} finally {
			closeThriftClient(nsClient);
		}

	}

	/**
	 * The time range, priority and limit are passed through unchecked, so their meaning is settled
	 * by the server. Any failure is wrapped in NSAdminException.
	 */
	public List<Message> getSentMessages (long orgId, String messageClass, long startSentTime, long endSentTime, String priority, long limit, int timeOutInMillis)
			throws TException, NSAdminException {
		logger.debug("orgId "+orgId + " messageClass "+ messageClass + " priority " + priority +" timeout: " + timeOutInMillis);
		NSAdminService.Client nsClient = null;
		try {
			nsClient = getCommEngineThriftClient(timeOutInMillis);
			List<Message> result = nsClient.getSentMessages(orgId,messageClass,startSentTime,endSentTime,priority,limit);
			logger.trace("Result " + result);
			return result;
		} catch (Exception e) {
			throw new NSAdminException(e.getMessage(),
					e.getMessage());
		} finally {
			closeThriftClient(nsClient);
		}
	}

}
