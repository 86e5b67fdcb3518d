/*
 * Sets up a singleton client that buffers delivery receipts in memory and publishes them in
 * batches to a RabbitMQ queue through Apache Camel. init builds a Camel context with one route,
 * stores it in CamelContextManager and starts it, and getInstance returns the client only after
 * that succeeds. queueMessage wraps each response and handler in a DLRRequest and hands it to an
 * in-memory seda endpoint. The route there collects requests into lists before publishing them.
 */
package com.telverix.commsdk;

import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.RabbitMQService;

import in.capillary.ifaces.nsadmin.DLRRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class CommQueuingClient {
	private static final Logger LOG = LoggerFactory.getLogger(CommQueuingClient.class);
	private final static int DEFAULT_QUEUE_BATCH_SIZE = 1000;
	private final static int DEFAULT_QUEUE_COMPLETION_TIMEOUT = 1;// seconds
	private final static String BUFFER_TO_FINAL_TRANS_ROUTE_ID = "delivery_server_buffer_final_bulk";
	/**
	 * Set only by a successful init. While it is null, getInstance throws; once it is set, init
	 * throws.
	 */
	private static CommQueuingClient queueClient = null;
	/**
	 * Written by the constructor and read when the route is configured, so they must hold their
	 * values before initCamelContext runs, as init ensures.
	 */
	private static int queueBatchSize;
	private static int queueCompletionTimeout;
	
	private static class UnIntializedCommQueuingClientException extends RuntimeException {
		public UnIntializedCommQueuingClientException(String message) {
			super(message);
		}
	}
	private static class AlreadyIntializedCommQueuingClientException extends RuntimeException {
	}

	private CommQueuingClient(final int queueBatchSize,
			final int queueCompletionTimeout) {
		this.queueBatchSize = queueBatchSize;
		this.queueCompletionTimeout = queueCompletionTimeout;
	}

	public static CommQueuingClient getInstance() {
		if(queueClient == null){
			throw new UnIntializedCommQueuingClientException("not initialized");
		}
		return queueClient;
	}
	
	public static void init(){
		init(DEFAULT_QUEUE_BATCH_SIZE, DEFAULT_QUEUE_COMPLETION_TIMEOUT);
	}
	/**
	 * completionTimeout is in seconds, and the route multiplies it by 1000 because Camel takes
	 * milliseconds.
	 */
	public static void init(final int queueBatchSize, final int completionTimeout){
		if(queueClient != null){
			throw new AlreadyIntializedCommQueuingClientException();
		}
		// The constructor sets the statics that the route reads. The instance is assigned only once
		// the Camel setup has succeeded, so after a failed setup getInstance still throws and init
		// can be tried again.
		CommQueuingClient client = new CommQueuingClient(queueBatchSize, completionTimeout);
		initCamelContext();
		queueClient = client;
	}

	/**
	 * Any failure while adding the route, registering the converter or starting is logged and
	 * rethrown as the unchecked not-initialized exception, which carries only the original
	 * message. A context that fails to start stays stored in CamelContextManager.
	 */
	private static void initCamelContext() {
		DefaultCamelContext context = null;
		try {
			 context = new DefaultCamelContext();
			List<RouteBuilder> routeBuilders = buildRoutes();

			for (RouteBuilder rb : routeBuilders) {
				// Adding routes.
				context.addRoutes(rb);
			}

			// Sending to the route route for processing.
			ProducerTemplate producerTemplate = context.createProducerTemplate();
			// Registers the list-to-bytes conversion before start, so an aggregated ArrayList body
			// can be turned into byte[].
			context.getTypeConverterRegistry().addTypeConverter(byte[].class,
					ArrayList.class, new DLRToByteArrayConverter());
			CamelContextManager.setContext(context);
			CamelContextManager.setProducerTemplate(producerTemplate);
			CamelContextManager.start();
		} catch (Exception ex) {
			LOG.error(
					"Error in starting camel context, shutting down comm-delivery-server",
					ex);
			ex.printStackTrace();
			throw new UnIntializedCommQueuingClientException(ex.getMessage());
		}
	}

	private static List<RouteBuilder> buildRoutes() throws Exception {
		List<RouteBuilder> routeBuilders = new ArrayList<RouteBuilder>();
		
		// Service discovery is asked once, while routes are built. The address, port and
		// credentials become part of the endpoint URI, so later discovery changes do not reach
		// this route.
		final RabbitMQService commEngineMQ = (RabbitMQService)ServiceDiscovery.getInstance().get(KnownService.COMMSYSTEM_MQ_RABBITMQ);
		// buffer all incoming for the completion timeout into a list and flush it to final
		// state queue
		routeBuilders.add(new RouteBuilder() {
			@Override
			public void configure() throws Exception {
				// Two threads take requests from the seda queue. With the defaults, a group is
				// published as soon as it holds 1000 requests, or once it has received nothing for
				// 1000 ms. A partial group is still flushed when the route stops. RAW(...) keeps
				// Camel from decoding characters in the credentials.
				from("seda:" + BUFFER_TO_FINAL_TRANS_ROUTE_ID)
						.routeId(BUFFER_TO_FINAL_TRANS_ROUTE_ID)
						.threads(2)
						.aggregate(new ArrayListAggregationStrategy())
						.constant(header("CamelCorrelationId"))
						.completionSize(queueBatchSize)
						.completionTimeout(queueCompletionTimeout * 1000)
						.forceCompletionOnStop()
						.eagerCheckCompletion()
						.to("rabbitmq://"+commEngineMQ.getAddress()+":"+commEngineMQ.getPort()+"/final_state"
								+ "?queue=final_state_bulk&routingKey=final_state_bulk"
								+ "&username=RAW("+commEngineMQ.getUserName()+")&password=RAW("+commEngineMQ.getPassword()+")&autoAck=false&durable=true&automaticRecoveryEnabled=true"
								+ "&exchangeType=direct&autoDelete=false&exchangePattern=InOnly&concurrentConsumers=20");
			}

		});

		return routeBuilders;
	}

	/**
	 * Returns once the request is queued on the seda endpoint, before any batch reaches RabbitMQ,
	 * so a later publish failure is not seen by the caller.
	 */
	public void queueMessage(final String response, final String handler) {
		DLRRequest dlrRequest = new DLRRequest(response, handler);
		LOG.debug("adding delivery receipt to final queue: {}", handler.toLowerCase());
		
		try {
			CamelContextManager.getProducerTemplate().sendBody(
					"seda:" + BUFFER_TO_FINAL_TRANS_ROUTE_ID, dlrRequest);

		} catch (CamelExecutionException ex) {
			LOG.error("failed while adding delivery receipt to final queue: {}", handler.toLowerCase());
			throw ex;
		}
		return;
	}
	
	
	/**
	 * Manual entry point. It initializes with the defaults, which needs the RabbitMQ service to be
	 * discoverable, then queues one empty JSON receipt.
	 */
	public static void main(String args[]){
		init();
		CommQueuingClient cl = CommQueuingClient.getInstance();
		cl.queueMessage("{}", "test");
	}
	
}
