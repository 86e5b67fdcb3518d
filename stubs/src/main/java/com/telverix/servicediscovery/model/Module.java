package com.telverix.servicediscovery.model;

/**
 * Stand-in for the service-discovery library: the name and version of the calling module.
 */
public class Module {

	private final String name;
	private final String version;

	public Module(String name, String version) {
		this.name = name;
		this.version = version;
	}
}
