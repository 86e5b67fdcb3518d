package in.capillary.ifaces.nsadmin;

import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.KnownService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for the comm engine: it serves NSAdminService from memory with TBinaryProtocol over a
 * plain server socket. sendMessage assigns the next id, stamps the sent time and keeps a copy; the
 * getters filter what was kept. The gateway maps are handed in; main reads them from gateways.csv
 * and listens on the port that service discovery gives for NSADMIN_THRIFT_SERVICE.
 */
public class NSAdminStandInServer implements NSAdminService.Iface {

	private final List<Message> messages = new ArrayList<Message>();
	private final List<DomainPropertiesGatewayMap> gatewayMaps;

	public NSAdminStandInServer(List<DomainPropertiesGatewayMap> gatewayMaps) {
		this.gatewayMaps = gatewayMaps;
	}

	/** Listens on port at once and serves on a thread of its own until the server is stopped. */
	public TServer serve(int port) throws TTransportException {
		final TServer server = new TSimpleServer(new TServer.Args(new TServerSocket(port))
				.processor(new NSAdminService.Processor<NSAdminService.Iface>(this)));
		new Thread(server::serve, "nsadmin-stand-in").start();
		return server;
	}

	@Override
	public synchronized long sendMessage(Message message) {
		Message kept = message.deepCopy();
		kept.setMessageId(messages.size() + 1);
		kept.setSentTimestamp(System.currentTimeMillis());
		messages.add(kept);
		return kept.getMessageId();
	}

	@Override
	public synchronized Map<Long, Long> sendMultipleMessages(List<Message> messages) {
		Map<Long, Long> ids = new HashMap<Long, Long>();
		for (Message message : messages) {
			ids.put(message.getInboxId(), sendMessage(message));
		}
		return ids;
	}

	@Override
	public List<DomainPropertiesGatewayMap> getDomainPropertiesGatewayMapByOrg(long orgId, MessageClass messageClass) {
		List<DomainPropertiesGatewayMap> found = new ArrayList<DomainPropertiesGatewayMap>();
		for (DomainPropertiesGatewayMap gatewayMap : gatewayMaps) {
			if (gatewayMap.getOrgId() == orgId && gatewayMap.getMessageClass() == messageClass) {
				found.add(gatewayMap);
			}
		}
		return found;
	}

	@Override
	public List<Message> getLastNMobilePushMessages(long orgId, String licenseCode, String cuid,
			List<String> communicationIds, int count) {
		return select(m -> m.getSendingOrgId() == orgId && communicationIds.contains(m.getReceiver())
				&& m.isSetAdditionalHeaders()
				&& Objects.equals(licenseCode, m.getAdditionalHeaders().get("licenseCode"))
				&& Objects.equals(cuid, m.getAdditionalHeaders().get("cuid")), count, true);
	}

	@Override
	public List<Message> getMessagesById(List<Long> messageIds) {
		return select(m -> messageIds.contains(m.getMessageId()), Long.MAX_VALUE, false);
	}

	@Override
	public List<Message> getMessagesByReceiver(long orgId, String receiver) {
		return select(m -> m.getSendingOrgId() == orgId && Objects.equals(receiver, m.getReceiver()),
				Long.MAX_VALUE, false);
	}

	@Override
	public List<Message> getSentMessages(long orgId, String messageClass, long startSentTime, long endSentTime,
			String priority, long limit) {
		return select(m -> m.getSendingOrgId() == orgId && Objects.equals(messageClass, m.getMessageClass())
				&& Objects.equals(priority, m.getPriority()) && m.getSentTimestamp() >= startSentTime
				&& m.getSentTimestamp() <= endSentTime, limit, false);
	}

	private synchronized List<Message> select(Predicate<Message> filter, long limit, boolean newestFirst) {
		List<Message> selected = new ArrayList<Message>();
		for (int i = 0; i < messages.size() && selected.size() < limit; i++) {
			Message message = messages.get(newestFirst ? messages.size() - 1 - i : i);
			if (filter.test(message)) {
				selected.add(message);
			}
		}
		return selected;
	}

	/** Lines of gateways.csv: orgId,messageClass,domain,gateway; # starts a comment. */
	private static List<DomainPropertiesGatewayMap> readGatewayMaps() throws IOException {
		List<DomainPropertiesGatewayMap> gatewayMaps = new ArrayList<DomainPropertiesGatewayMap>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				NSAdminStandInServer.class.getResourceAsStream("/gateways.csv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					String[] fields = line.split(",");
					gatewayMaps.add(new DomainPropertiesGatewayMap(Long.parseLong(fields[0].trim()),
							MessageClass.valueOf(fields[1].trim()), fields[2].trim(), fields[3].trim()));
				}
			}
		}
		return gatewayMaps;
	}

	public static void main(String[] args) throws Exception {
		int port = ServiceDiscovery.getInstance().get(KnownService.NSADMIN_THRIFT_SERVICE).getPort();
		new NSAdminStandInServer(readGatewayMaps()).serve(port);
		System.out.println("NSAdmin stand-in listening on port " + port);
	}
}
