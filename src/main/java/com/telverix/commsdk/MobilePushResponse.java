/*
 * Holds the result of sending one push message: the server id, a status name, and the exception
 * when sending failed.
 */
package com.telverix.commsdk;

import in.capillary.ifaces.nsadmin.NSAdminException;

public class MobilePushResponse {

	/**
	 * Set to -1 by the sender when sending failed.
	 */
	long nsadminId; 
	String status;
	NSAdminException exception;
	
	public long getNsadminId() {
		return nsadminId;
	}
	public void setNsadminId(long nsadminId) {
		this.nsadminId = nsadminId;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public NSAdminException getException() {
		return exception;
	}
	public void setException(NSAdminException exception) {
		this.exception = exception;
	}
	
}
