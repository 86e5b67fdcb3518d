package com.telverix.servicediscovery;

import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.model.Module;
import com.telverix.servicediscovery.model.SelectionPolicy;
import com.telverix.servicediscovery.services.RabbitMQService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the service-discovery library. It reads each service's address (host:port, or a
 * comma-separated list of them) from servicediscovery.properties on the classpath; a system
 * property of the same name overrides a setting.
 */
public class ServiceDiscovery {

	private static final ServiceDiscovery INSTANCE = new ServiceDiscovery();

	private final Properties settings = new Properties();
	private final Map<KnownService, AtomicInteger> turns = new ConcurrentHashMap<KnownService, AtomicInteger>();

	private ServiceDiscovery() {
		try (InputStream in = ServiceDiscovery.class.getResourceAsStream("/servicediscovery.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read servicediscovery.properties", e);
		}
	}

	/** The stand-in has no registry to announce the calling module to. */
	public static void setModule(Module module) {
	}

	public static ServiceDiscovery getInstance() {
		return INSTANCE;
	}

	/** The first address of the service. */
	public Service get(KnownService service) {
		return service(service, addresses(service)[0]);
	}

	/** ROUND_ROBIN: the service's addresses in turn. */
	public Service get(KnownService service, SelectionPolicy policy) {
		String[] addresses = addresses(service);
		int turn = turns.computeIfAbsent(service, unused -> new AtomicInteger()).getAndIncrement();
		return service(service, addresses[Math.floorMod(turn, addresses.length)]);
	}

	private String setting(String name) {
		String value = System.getProperty(name, settings.getProperty(name));
		if (value == null) {
			throw new IllegalStateException("no setting " + name);
		}
		return value.trim();
	}

	private String[] addresses(KnownService service) {
		return setting(service.name()).split("\\s*,\\s*");
	}

	private Service service(KnownService service, String address) {
		int colon = address.lastIndexOf(':');
		String host = address.substring(0, colon);
		int port = Integer.parseInt(address.substring(colon + 1));
		if (service == KnownService.COMMSYSTEM_MQ_RABBITMQ) {
			return new RabbitMQService(host, port, setting(service.name() + ".username"),
					setting(service.name() + ".password"));
		}
		return new Service(host, port);
	}
}
