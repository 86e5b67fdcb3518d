package com.telverix.servicediscovery.model;

/**
 * Stand-in for the service-discovery library: how one of a service's addresses is chosen.
 */
public enum SelectionPolicy {
	ROUND_ROBIN
}
