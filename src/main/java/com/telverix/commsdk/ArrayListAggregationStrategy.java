package com.telverix.commsdk;

import in.capillary.ifaces.nsadmin.DLRRequest;

import java.util.ArrayList;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;

/**
 * Gathers the DLRRequest body of each exchange into one ArrayList body, which
 * DLRToByteArrayConverter turns into bytes for RabbitMQ.
 */
public class ArrayListAggregationStrategy implements AggregationStrategy {

	@SuppressWarnings("unchecked")
	@Override
	public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
		// Each incoming exchange carries one DLRRequest.
		DLRRequest dlrRequest = newExchange.getIn().getBody(DLRRequest.class);
		// The first exchange of a group has no old exchange. Its body becomes a one-element list,
		// and it becomes the aggregate.
		if (oldExchange == null) {
			ArrayList<DLRRequest> dlrList = new ArrayList<DLRRequest>();
			dlrList.add(dlrRequest);
			newExchange.getIn().setBody(dlrList);
			return newExchange;
		}
		// Later receipts append, so the aggregate's body must still be the ArrayList set above.
		oldExchange.getIn().getBody(ArrayList.class).add(dlrRequest);
		return oldExchange;
	}
}
