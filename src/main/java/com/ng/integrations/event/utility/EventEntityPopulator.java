/*
 * Builds the starting record for a call before anything is sent.
 */
package com.ng.integrations.event.utility;

import com.ng.integrations.event.model.Events;

import java.time.LocalDateTime;

public class EventEntityPopulator {

	/**
	 * A new, unsaved event in status "initiated".
	 */
	public static Events createEntityRecord(String name, String referenceId, String workitemId, String provider,
			String tenantId) {
		// id stays null until the caller saves the event.
		Events event = new Events();
		event.setName(name);
		event.setReferenceId(referenceId);
		event.setWorkitemId(workitemId);
		event.setProvider(provider);
		event.setTenantId(tenantId);
		// CommonUtility later moves it to "pending" or "failed".
		event.setTransactionStatus("initiated");
		// Uses the server's local clock.
		event.setCreatedTime(LocalDateTime.now());
		return event;
	}
}
