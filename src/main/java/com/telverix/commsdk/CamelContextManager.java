/*
 * Keeps one process-wide Camel context and its producer template in static fields, so every caller
 * reaches the same pair once setup has stored both.
 */
package com.telverix.commsdk;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;

public class CamelContextManager {

    private static CamelContext context;
    private static ProducerTemplate producerTemplate;

	public static CamelContext getContext() {
		return context;
	}

	public static void setContext(CamelContext context) {
		CamelContextManager.context = context;
	}

	public static ProducerTemplate getProducerTemplate() {
		return producerTemplate;
	}

	public static void setProducerTemplate(ProducerTemplate producerTemplate) {
		CamelContextManager.producerTemplate = producerTemplate;
	}


	/**
	 * Both setters must have run first, or the unset field makes this throw NullPointerException.
	 */
	public static void start() throws Exception {
		  producerTemplate.start();
		  context.start();
	}


	public static void stop() throws Exception {
	   producerTemplate.stop();
	   context.stop();

	}
}
