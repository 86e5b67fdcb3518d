package com.telverix.servicediscovery.services;

import com.telverix.servicediscovery.Service;

/**
 * Stand-in for the service-discovery library: a RabbitMQ broker's address and credentials.
 */
public class RabbitMQService extends Service {

	private final String userName;
	private final String password;

	public RabbitMQService(String address, int port, String userName, String password) {
		super(address, port);
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
