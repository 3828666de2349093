/*
 * Optionally saves a call's raw request and response, linked to its event by id.
 */
package com.ng.integrations.event.utility;

import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.model.ReqResLog;
import com.ng.integrations.event.repo.ReqResLogRepository;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReqResLogUtility {

	@Autowired
	private ReqResLogRepository reqResLogRepository;

	/**
	 * Saves the request and response of the event's call when flag is "true".
	 */
	public void saveReqRes(Events event, String request, String response, String flag) {
		// Only the exact string "true" logs; "TRUE", "false" or null skip the write.
		if (!"true".equals(flag)) {
			return;
		}
		ReqResLog reqResLog = new ReqResLog();
		// The event must already be saved; otherwise its id is null and the row has no link to it.
		reqResLog.setEventId(event.getId());
		reqResLog.setEventName(event.getName());
		reqResLog.setRequest(request);
		reqResLog.setResponse(response);
		reqResLog.setCreatedTime(LocalDateTime.now());
		reqResLogRepository.save(reqResLog);
	}
}
