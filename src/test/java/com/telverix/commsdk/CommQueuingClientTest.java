/*
 * Checks CommQueuingClient against a running RabbitMQ broker. Setup purges final_state_bulk. The
 * tests queue delivery receipts and read back the serialized ArrayList batches that the client
 * publishes there. Name order makes the tests depend on each other: a_ runs the only successful
 * init, b_ relies on its batch size of 3, and c_ stops the Camel context.
 * converterAnswersNullForOtherBodies sorts last because '_' comes before 'o', and it does not use
 * the client.
 */
package com.telverix.commsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.RabbitMQService;

import in.capillary.ifaces.nsadmin.DLRRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Needs RabbitMQ at the address that service discovery gives. The methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommQueuingClientTest {

	/**
	 * One connection and channel are shared by all tests and closed once in close; nextBatch reads
	 * through this channel.
	 */
	private static Connection connection;
	private static Channel channel;

	@BeforeClass
	public static void emptyQueue() throws Exception {
		RabbitMQService rabbitMQ = (RabbitMQService) ServiceDiscovery.getInstance().get(KnownService.COMMSYSTEM_MQ_RABBITMQ);
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(rabbitMQ.getAddress());
		factory.setPort(rabbitMQ.getPort());
		factory.setUsername(rabbitMQ.getUserName());
		factory.setPassword(rabbitMQ.getPassword());
		connection = factory.newConnection();
		channel = connection.createChannel();
		// The declare creates the queue if it is absent. The purge drops batches left by earlier
		// runs, so nextBatch only sees batches from this run.
		channel.queueDeclare("final_state_bulk", true, false, false, null);
		channel.queuePurge("final_state_bulk");
	}

	@AfterClass
	public static void close() throws Exception {
		connection.close();
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<DLRRequest> nextBatch() throws Exception {
		// Polls up to 100 times, 100 ms apart (about ten seconds), because the route publishes
		// asynchronously. autoAck true removes each batch as it is read, so no batch is seen
		// twice.
		for (int i = 0; i < 100; i++) {
			GetResponse response = channel.basicGet("final_state_bulk", true);
			if (response != null) {
				// The body is a Java-serialized ArrayList of DLRRequest, one element per queued
				// receipt.
				return (ArrayList<DLRRequest>) SerializationUtils.deserialize(response.getBody());
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no batch in final_state_bulk");
	}

	@Test
	public void a_getInstanceThrowsUntilInitHasSucceededAndInitRunsOnce() {
		// This assertion needs a client that has never been initialised, which is why this test
		// must sort first.
		assertThrows(RuntimeException.class, CommQueuingClient::getInstance);
		// no completion condition at all: the route does not start
		assertThrows(RuntimeException.class, () -> CommQueuingClient.init(0, 0));
		assertThrows(RuntimeException.class, CommQueuingClient::getInstance);

		// A batch size of 3 makes the three receipts queued in b_ one full batch.
		CommQueuingClient.init(3, 60);
		assertNotNull(CommQueuingClient.getInstance());
		// Once an init has succeeded, a second init fails, even the one with no arguments.
		assertThrows(RuntimeException.class, CommQueuingClient::init);
	}

	@Test
	public void b_fullBatchLandsInFinalStateBulk() throws Exception {
		for (String handler : Arrays.asList("h1", "h2", "h3")) {
			// Each handler name is used both in the JSON body and as the handler, so every receipt
			// in the batch is distinct.
			CommQueuingClient.getInstance().queueMessage("{\"status\":\"" + handler + "\"}", handler);
		}

		// the route aggregates on two threads, so the batch keeps the receipts but not always their order
		ArrayList<DLRRequest> batch = nextBatch();
		assertEquals(3, batch.size());
		assertEquals(new HashSet<DLRRequest>(Arrays.asList(new DLRRequest("{\"status\":\"h1\"}", "h1"),
				new DLRRequest("{\"status\":\"h2\"}", "h2"), new DLRRequest("{\"status\":\"h3\"}", "h3"))),
				new HashSet<DLRRequest>(batch));
	}

	@Test
	public void c_stopFlushesPartialBatch() throws Exception {
		CommQueuingClient.getInstance().queueMessage("{}", "last");
		// Stopping the context publishes the one-receipt batch even though the size of 3 is not
		// reached.
		CamelContextManager.stop();

		assertEquals(Arrays.asList(new DLRRequest("{}", "last")), nextBatch());
	}

	@Test
	public void converterAnswersNullForOtherBodies() {
		// A body that is not a list converts to null, not to an empty array.
		assertNull(new DLRToByteArrayConverter().convertTo(byte[].class, null, "not a list"));
	}
}
