/*
 * Camel type converter that turns a list body into bytes by Java serialization.
 */
package com.telverix.commsdk;

import in.capillary.ifaces.nsadmin.DLRRequest;

import java.util.ArrayList;

import org.apache.camel.Exchange;
import org.apache.camel.TypeConversionException;
import org.apache.camel.support.TypeConverterSupport;
import org.apache.commons.lang3.SerializationUtils;

public class DLRToByteArrayConverter extends TypeConverterSupport {

	@Override
	public <T> T convertTo(Class<T> type, Exchange exchange,
			Object body) throws TypeConversionException {
		 // Any other body yields null, meaning not converted here. Each list element must be
		 // Serializable, or serialize throws.
		 if (body instanceof ArrayList) {
	            return (T) SerializationUtils.serialize((ArrayList<DLRRequest>) body);
	     }
		return null;
	}

}
