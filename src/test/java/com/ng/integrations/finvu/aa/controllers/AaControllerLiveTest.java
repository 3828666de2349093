/*
 * Drives the controller endpoints in live mode over real HTTP. Through the fake server's request
 * log it checks token reuse and refresh, path templating, the consent response URL, notification
 * forwarding and how failures map to statuses. Each test starts with the config map pointed at the
 * fake server, a login reply queued and a stored token, and the map is restored afterwards.
 */
package com.ng.integrations.finvu.aa.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.model.FintechConfig;
import com.ng.integrations.event.repo.EventRepository;
import com.ng.integrations.event.repo.FintechConfigurationRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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

/**
 * Live mode against a fake AA and callback service: a JDK HttpServer on a loopback port that
 * answers each path with the replies queued for it (the last one repeats) and records every
 * request as "METHOD path | bearer token | body".
 */
@SpringBootTest
@AutoConfigureMockMvc
class AaControllerLiveTest {

	private static final String API = "/ConnectHub/FIU/API/V1";
	/**
	 * Every refresh here yields "fresh-token", which tells a refreshed call apart from one that
	 * used "stored-token".
	 */
	private static final String LOGIN_REPLY = "{\"body\":{\"token\":\"fresh-token\"}}";

	@Autowired
	private MockMvc mvc;

	@Autowired
	@Qualifier("FintechAAConfigurationProperties")
	private FintechConfigurationProperties properties;

	@Autowired
	private FintechConfigurationRepository configRepository;

	@Autowired
	private EventRepository eventRepository;

	private final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Maps each path to its queued {status, body} pairs. Concurrent collections are used because
	 * the server's handler runs on its own threads while the test thread reads them.
	 */
	private final Map<String, Deque<Object[]>> replies = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private Map<String, String> saved;

	@BeforeEach
	void startFakeAa() throws IOException {
		// Port 0 lets the OS pick a free port; binding to loopback keeps the server local.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The raw path leaves out the query string, so replies are keyed by path alone.
			String path = exchange.getRequestURI().getRawPath();
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// A missing Authorization header is logged as "null", and GET bodies are empty, which
			// is why expected GET entries end in "| ".
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + path + " | " + auth + " | " + body);
			Deque<Object[]> queue = replies.get(path);
			// With 401 then 200 queued, the first request polls the 401 and every later one peeks
			// the 200; a path with nothing queued gets 404.
			Object[] reply = queue == null ? new Object[] { 404, "{}" } : queue.size() > 1 ? queue.poll() : queue.peek();
			byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// Every reply here has a non-empty body, so its exact length is sent; a length of 0
			// would switch the JDK server to chunked encoding.
			exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The map is edited in place because the application reads this same bean; the copy lets
		// stopFakeAa put it back.
		saved = new HashMap<>(properties.getMap());
		String url = "http://localhost:" + server.getAddress().getPort();
		// AA calls and callback calls both land on the fake server and are told apart by path.
		properties.getMap().put("finvu.aa.base.url", url);
		properties.getMap().put("finvu.aa.callback.base.url", url);
		properties.getMap().put("finvu.aa.mock_flag", "false");
		// Queued once, this reply repeats for every login a test causes.
		reply("/aa/user/login", 200, LOGIN_REPLY);
		// Seeds the token row so the first AA call should use "stored-token" without logging in.
		storeToken("stored-token");
	}

	@AfterEach
	void stopFakeAa() {
		server.stop(0);
		// Clear then putAll restores the contents while keeping the map instance the application
		// holds.
		properties.getMap().clear();
		properties.getMap().putAll(saved);
	}

	private void reply(String path, int status, String body) {
		replies.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Object[] { status, body });
	}

	/**
	 * Updates the existing token row, or creates it when an earlier step deleted it.
	 */
	private void storeToken(String value) {
		FintechConfig token = configRepository.getRecordByName("finvu.aa.access.token");
		if (token == null) {
			token = new FintechConfig();
			token.setName("finvu.aa.access.token");
		}
		token.setValue(value);
		configRepository.save(token);
	}

	private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
		// Every request carries a workitem id, which lets the tests find the events it records.
		request.header("workitemid", "WI-live");
		if (json != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(json);
		}
		return mvc.perform(request);
	}

	/**
	 * The empty header and the unknown "extra" field check that unknown JSON properties are
	 * ignored.
	 */
	private String consentStatusReply(String consentId) {
		return "{\"header\":{},\"body\":{\"consentStatus\":\"ACTIVE\",\"consentId\":\"" + consentId + "\",\"extra\":1}}";
	}

	/**
	 * A stored token is used directly. After its row is deleted, the test expects a login first,
	 * then the fresh token on the call, and the token row rewritten.
	 */
	@Test
	void storedTokenIsReusedAndAMissingOneIsFetchedByLoggingIn() throws Exception {
		reply("/aa/consent/status/h1/u@demo", 200, consentStatusReply("c1"));
		call(get(API + "/ConsentStatus/h1/u@demo"), null).andExpect(status().isOk());
		assertThat(requests).containsExactly("GET /aa/consent/status/h1/u@demo | Bearer stored-token | ");

		requests.clear();
		configRepository.delete(configRepository.getRecordByName("finvu.aa.access.token"));
		call(get(API + "/ConsentStatus/h1/u@demo"), null).andExpect(status().isOk());
		assertThat(requests).hasSize(2);
		assertThat(requests.get(0)).startsWith("POST /aa/user/login").contains("\"userId\":\"fiu-user\"");
		assertThat(requests.get(1)).isEqualTo("GET /aa/consent/status/h1/u@demo | Bearer fresh-token | ");
		assertThat(configRepository.getRecordByName("finvu.aa.access.token").getValue()).isEqualTo("fresh-token");
	}

	/**
	 * Queuing 401 then 200 gives one refresh and a successful retry, three requests in all. With
	 * only a 401 queued it repeats, and exactly three requests show a single retry before the 401
	 * reaches the client.
	 */
	@Test
	void a401RefreshesTheTokenAndRetriesOnceOnly() throws Exception {
		reply("/aa/fi/request", 401, "{\"error\":\"expired\"}");
		reply("/aa/fi/request", 200, "{\"body\":{\"sessionId\":\"s1\"}}");
		call(post(API + "/FIRequest"), "{\"consentId\":\"c1\"}").andExpect(status().isOk())
				.andExpect(jsonPath("$.body.body.sessionId").value("s1"));
		assertThat(requests).hasSize(3);
		assertThat(requests.get(0)).startsWith("POST /aa/fi/request | Bearer stored-token");
		assertThat(requests.get(1)).startsWith("POST /aa/user/login");
		assertThat(requests.get(2)).startsWith("POST /aa/fi/request | Bearer fresh-token");
		assertThat(configRepository.getRecordByName("finvu.aa.access.token").getValue()).isEqualTo("fresh-token");

		requests.clear();
		replies.clear();
		// replies.clear() also dropped the login reply, so it is queued again.
		reply("/aa/user/login", 200, LOGIN_REPLY);
		reply("/aa/fi/request", 401, "{\"error\":\"expired\"}");
		call(post(API + "/FIRequest"), "{\"consentId\":\"c1\"}").andExpect(status().isUnauthorized());
		assertThat(requests).hasSize(3);
		assertThat(requests.get(2)).startsWith("POST /aa/fi/request");
	}

	/**
	 * Each path variable must land in its place in the AA URL. The expected reference ids are the
	 * consent id from the status reply and, for the fetch, "c1#c1#u@demo" built from the path.
	 */
	@Test
	void urlTemplatesGetEveryPlaceholderFilled() throws Exception {
		reply("/aa/consent/status/h1/u@demo", 200, consentStatusReply("c1"));
		reply("/aa/fi/status/c1/s1/h1/u@demo", 200, "{\"body\":{\"fiRequestStatus\":\"READY\"}}");
		reply("/aa/fi/fetch/u@demo/c1/s1", 200, "{\"body\":{\"accounts\":[]}}");
		call(get(API + "/ConsentStatus/h1/u@demo"), null).andExpect(status().isOk())
				.andExpect(jsonPath("$.refId").value("c1"));
		call(get(API + "/FIStatus/c1/s1/h1/u@demo"), null).andExpect(status().isOk())
				.andExpect(jsonPath("$.body.body.fiRequestStatus").value("READY"));
		call(get(API + "/FIFetch/u@demo/c1/s1"), null).andExpect(status().isOk())
				.andExpect(jsonPath("$.refId").value("c1#c1#u@demo"));
	}

	@Test
	void consentRequestBuildsTheResponseUrlFromTheCustomersProviderRow() throws Exception {
		reply("/aa/consent/request", 200, "{\"body\":{\"consentHandle\":\"h9\",\"encryptedRequest\":\"a+b/c=\","
				+ "\"requestDate\":\"2026-01-01T10:00:00.000+0000\",\"encryptedFiuId\":\"fiu\",\"other\":true}}");
		// The test expects the consent response URL to start with this row's value; port 9 only
		// appears as text in the URL and is not called.
		properties.getMap().put("finvu.aa.bank.response.base.url", "http://localhost:9/bank/approve");
		String json = call(post(API + "/SubmitSecuredConsentRequest"), "{\"custId\":\"u@bank\"}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.body.consentHandleId").value("h9"))
				.andExpect(jsonPath("$.refId").value("h9#u@bank")).andReturn().getResponse().getContentAsString();
		String url = objectMapper.readTree(json).at("/body/responseUrl").asText();
		// These are URLEncoder forms: "a+b/c=" becomes "a%2Bb%2Fc%3D", ':' becomes %3A and '+'
		// becomes %2B.
		assertThat(url).startsWith("http://localhost:9/bank/approve?").contains("ecreq=a%2Bb%2Fc%3D")
				.contains("reqdate=2026-01-01T10%3A00%3A00.000%2B0000").contains("fi=fiu");
	}

	@Test
	void anActiveConsentNotificationCarriesTheFiRequestReply() throws Exception {
		reply("/aa/consent/request", 200, "{\"body\":{\"consentHandle\":\"h-act\",\"encryptedRequest\":\"e\","
				+ "\"requestDate\":\"d\",\"encryptedFiuId\":\"f\"}}");
		reply("/aa/fi/request", 200, "{\"body\":{\"sessionId\":\"s-act\"}}");
		reply("/callback/consent", 200, "{\"forwarded\":true}");
		// Submitting the consent first stores an event whose reference id is "h-act#u@demo", which
		// the notification is expected to find by handle. The requests are then cleared so only
		// the notification's calls count.
		call(post(API + "/SubmitSecuredConsentRequest"), "{\"custId\":\"u@demo\"}").andExpect(status().isOk());
		requests.clear();

		call(post("/Consent/Notification"), "{\"consentHandle\":\"h-act\",\"status\":\"ACTIVE\",\"consentId\":\"c-act\"}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.body.forwarded").value(true))
				.andExpect(jsonPath("$.refId").value("h-act#c-act"));
		assertThat(requests).hasSize(2);
		// The split limit of 3 keeps a body that itself contains " | " whole.
		JsonNode fiRequest = objectMapper.readTree(requests.get(0).split(" \\| ", 3)[2]).get("body");
		assertThat(requests.get(0)).startsWith("POST /aa/fi/request");
		assertThat(fiRequest.get("consentHandleId").asText()).isEqualTo("h-act");
		assertThat(fiRequest.get("custId").asText()).isEqualTo("u@demo");
		assertThat(fiRequest.get("consentId").asText()).isEqualTo("c-act");
		// The range end is expected to fall on yesterday's UTC date.
		assertThat(fiRequest.get("dateTimeRangeTo").asText()).startsWith(LocalDate.now(ZoneOffset.UTC).minusDays(1).toString());
		JsonNode forwarded = objectMapper.readTree(requests.get(1).split(" \\| ", 3)[2]);
		assertThat(requests.get(1)).startsWith("POST /callback/consent");
		assertThat(forwarded.at("/fiDataFetchResponse/body/body/sessionId").asText()).isEqualTo("s-act");

		requests.clear();
		// A PAUSED status is expected to skip the FI request and forward the notification alone.
		call(post("/Consent/Notification"), "{\"consentHandle\":\"h-act\",\"status\":\"PAUSED\",\"consentId\":\"c-act\"}")
				.andExpect(status().isOk());
		assertThat(requests).hasSize(1);
		assertThat(requests.get(0)).startsWith("POST /callback/consent").doesNotContain("fiDataFetchResponse");
	}

	@Test
	void aFailedCallAnswersWithTheStatusCodeItsExceptionCarries() throws Exception {
		// The AA's 404 and its body are expected to pass through to the client unchanged.
		reply("/aa/consent/status/nope/u@demo", 404, "{\"error\":\"unknown consent handle\"}");
		call(get(API + "/ConsentStatus/nope/u@demo"), null).andExpect(status().isNotFound())
				.andExpect(jsonPath("$.body").value("{\"error\":\"unknown consent handle\"}"));

		reply("/aa/consent/request", 200, "{\"body\":{\"consentHandle\":\"h2\"}}");
		// A custId with no matching provider row is expected to give 400.
		call(post(API + "/SubmitSecuredConsentRequest"), "{\"custId\":\"no-provider\"}").andExpect(status().isBadRequest());

		// Opening and then closing a socket leaves a free loopback port with nothing listening, so
		// the call fails to connect.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			properties.getMap().put("finvu.aa.base.url", "http://localhost:" + socket.getLocalPort());
		}
		// header() adds values, so WI-down comes before the WI-live added by call and is the value
		// expected on the event.
		call(get(API + "/FIStatus/c1/s1/h1/u@demo").header("workitemid", "WI-down"), null)
				.andExpect(status().isBadRequest());
		Events event = eventRepository.findAll().stream().filter(e -> "WI-down".equals(e.getWorkitemId()))
				.findFirst().get();
		assertThat(event.getTransactionStatus()).isEqualTo("failed");
		assertThat(event.getResponseCode()).isEqualTo(400);
		// Spring's ResourceAccessException messages begin with "I/O error".
		assertThat(event.getErrorMessage()).contains("I/O error");
	}
}
