package com.telverix.servicediscovery.model;

/**
 * Stand-in for the service-discovery library: the name and version of the calling module.
 */
public class Module {

	/** Nothing in the stand-in reads them: it has no registry to announce the module to. */
	public Module(String name, String version) {
	}
}
