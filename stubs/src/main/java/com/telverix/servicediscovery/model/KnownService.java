package com.telverix.servicediscovery.model;

/**
 * Stand-in for the service-discovery library: the services that comm-sdk looks up. Each name is
 * also its key in servicediscovery.properties.
 */
public enum KnownService {
	NSADMIN_THRIFT_SERVICE, COMMSYSTEM_MQ_RABBITMQ
}
