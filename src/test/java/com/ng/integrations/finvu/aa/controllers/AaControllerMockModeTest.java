/*
 * Runs every endpoint with mock_flag "true" and checks the canned reply each one returns, with no
 * AA server behind them. call asserts HTTP 200 and a body responseCode of 200 on each request. The
 * config map is copied before each test and restored in place after it.
 */
package com.ng.integrations.finvu.aa.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.repo.EventRepository;
import com.ng.integrations.event.repo.ReqResLogRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class AaControllerMockModeTest {

	private static final String API = "/ConnectHub/FIU/API/V1";

	@Autowired
	private MockMvc mvc;

	@Autowired
	@Qualifier("FintechAAConfigurationProperties")
	private FintechConfigurationProperties properties;

	@Autowired
	private EventRepository eventRepository;

	@Autowired
	private ReqResLogRepository reqResLogRepository;

	private Map<String, String> saved;

	@BeforeEach
	void mockMode() {
		saved = new HashMap<>(properties.getMap());
		properties.getMap().put("finvu.aa.mock_flag", "true");
	}

	@AfterEach
	void restore() {
		// Clear and putAll keep the same map instance the application holds.
		properties.getMap().clear();
		properties.getMap().putAll(saved);
	}

	private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
		// Fixed workitem and tenant headers for the events these calls record.
		request.header("workitemid", "WI-mock").header("tenantId", "T1");
		if (json != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(json);
		}
		// Both the HTTP status and the body's responseCode must be 200.
		return mvc.perform(request).andExpect(status().isOk()).andExpect(jsonPath("$.responseCode").value(200));
	}

	@Test
	void userLogin() throws Exception {
		// The mock login reply carries the token "mock-access-token".
		call(post(API + "/User/Login"), "{}").andExpect(jsonPath("$.body.body.token").value("mock-access-token"));
	}

	@Test
	void consentRequest() throws Exception {
		call(post(API + "/SubmitSecuredConsentRequest"), "{\"custId\":\"9876543210@demo\"}")
				.andExpect(jsonPath("$.body.consentHandleId").value("mock-consent-handle"))
				.andExpect(jsonPath("$.body.responseUrl").isString());
	}

	@Test
	void consentStatus() throws Exception {
		// In mock mode the reference id is the mock consent id, not a value from the path.
		call(get(API + "/ConsentStatus/h1/9876543210@demo"), null)
				.andExpect(jsonPath("$.body.body.consentStatus").value("ACTIVE"))
				.andExpect(jsonPath("$.refId").value("MockConsentId"));
	}

	@Test
	void fiRequest() throws Exception {
		call(post(API + "/FIRequest"), "{\"custId\":\"9876543210@demo\",\"consentId\":\"c1\",\"consentHandleId\":\"h1\"}")
				.andExpect(jsonPath("$.body.body.sessionId").value("mock-session-id"));
	}

	@Test
	void fiStatus() throws Exception {
		call(get(API + "/FIStatus/c1/s1/h1/9876543210@demo"), null)
				.andExpect(jsonPath("$.body.body.fiRequestStatus").value("READY"));
	}

	@Test
	void fiFetch() throws Exception {
		// The mock fetch returns two accounts; the reference id "c1#c1#9876543210@demo" is built
		// from the path values.
		call(get(API + "/FIFetch/9876543210@demo/c1/s1"), null)
				.andExpect(jsonPath("$.body.body.accounts.length()").value(2))
				.andExpect(jsonPath("$.refId").value("c1#c1#9876543210@demo"));
	}

	@Test
	void consentNotification() throws Exception {
		// The notification's reference id joins handle and consent id: "h1#c1".
		call(post("/Consent/Notification"), "{\"consentHandle\":\"h1\",\"status\":\"ACTIVE\",\"consentId\":\"c1\"}")
				.andExpect(jsonPath("$.refId").value("h1#c1"));
	}

	@Test
	void dataNotification() throws Exception {
		call(post("/FI/Notification"), "{\"consentHandle\":\"h1\",\"dataSessionId\":\"s1\",\"status\":\"READY\"}")
				.andExpect(jsonPath("$.body.body").isMap());
	}

	/**
	 * Only the exact value "false" turns mock mode off. With "FALSE", the unreachable base URL on
	 * port 1 goes unused and the mock READY reply still comes back.
	 */
	@Test
	void onlyTheExactValueFalseGoesLive() throws Exception {
		properties.getMap().put("finvu.aa.base.url", "http://localhost:1");
		properties.getMap().put("finvu.aa.mock_flag", "FALSE");
		call(get(API + "/FIStatus/c1/s1/h1/9876543210@demo"), null)
				.andExpect(jsonPath("$.body.body.fiRequestStatus").value("READY"));
	}

	@Test
	void eachCallWritesAnEventAndALogRowOnlyWhileTheFlagIsTrue() throws Exception {
		// Mixed-case header names check that the workitem and tenant headers are read regardless
		// of case.
		mvc.perform(get(API + "/ConsentStatus/h1/u@demo").header("WorkItemId", "WI-log-on").header("TENANTID", "T7"))
				.andExpect(status().isOk());
		Events event = eventsOf("WI-log-on").get(0);
		assertThat(event.getName()).isEqualTo("ConsentStatus");
		assertThat(event.getTenantId()).isEqualTo("T7");
		assertThat(event.getTransactionStatus()).isEqualTo("completed");
		assertThat(event.getReferenceId()).isEqualTo("MockConsentId");
		// The log row is expected without this test setting the flag, so it depends on the loaded
		// value of "finvu.aa.req.res.log.flag".
		assertThat(logRowsOf(event)).isEqualTo(1);

		// With the flag "false" the event is still written, but no log row is.
		properties.getMap().put("finvu.aa.req.res.log.flag", "false");
		mvc.perform(get(API + "/ConsentStatus/h1/u@demo").header("workitemid", "WI-log-off")).andExpect(status().isOk());
		List<Events> events = eventsOf("WI-log-off");
		assertThat(events).hasSize(1);
		assertThat(logRowsOf(events.get(0))).isZero();
	}

	/**
	 * Filtered by workitem id because the shared database also holds events written by other
	 * tests.
	 */
	private List<Events> eventsOf(String workitemId) {
		return eventRepository.findAll().stream().filter(e -> workitemId.equals(e.getWorkitemId()))
				.collect(Collectors.toList());
	}

	/**
	 * Counts the log rows that point to this event by id.
	 */
	private long logRowsOf(Events event) {
		return reqResLogRepository.findAll().stream().filter(l -> event.getId().equals(l.getEventId())).count();
	}
}
