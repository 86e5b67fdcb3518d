package com.telverix.servicediscovery;

/**
 * Stand-in for the service-discovery library: the address of one service.
 */
public class Service {

	private final String address;
	private final int port;

	public Service(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
