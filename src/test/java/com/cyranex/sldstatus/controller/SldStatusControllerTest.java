/*
 * Integration tests for the status-record endpoints, run through MockMvc against the real status
 * repository. A MockRestServiceServer stands in for the source server. The tests check that the
 * acknowledge header on save decides between RECEIVED and PUBLISHED, and that acknowledging a
 * record sends it back to the source and stores ACKNOWLEDGED. They also check how an empty table,
 * unknown ids and malformed ids are answered.
 */
package com.cyranex.sldstatus.controller;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.cyranex.sldstatus.dao.SldStatusRepository;
import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(properties = {"destination.server.url=http://localhost:8082", "source.server.url=http://localhost:8081"})
@AutoConfigureMockMvc
class SldStatusControllerTest {

	// Every save in one test uses this same master id, so records saved within that test point at
	// one master record.
	private final String sldId = UUID.randomUUID().toString();

	@Autowired
	private MockMvc mvc;

	@Autowired
	private SldStatusRepository repo;

	@Autowired
	private RestTemplate restTemplate;

	private MockRestServiceServer source;

	// Clearing the table keeps the length-1 and empty-table checks exact. Rebinding the mock
	// server gives each test a fresh set of expected source calls.
	@BeforeEach
	void setUp() {
		repo.deleteAll();
		source = MockRestServiceServer.bindTo(restTemplate).build();
	}

	// Posts a RECEIVED status under country DE with the given acknowledge header and returns the
	// stored record's id. The body says FR, but DE from the path is expected back.
	private String save(String acknowledge) throws Exception {
		String body = mvc.perform(post("/sld/DE/sldstatus/save").header("acknowledge", acknowledge)
				.contentType(MediaType.APPLICATION_JSON)
				.content("{\"sldId\":\"" + sldId + "\",\"countryId\":\"FR\",\"gwIdPublisher\":\"GW1\",\"status\":\"RECEIVED\"}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.countryId").value("DE"))
				.andReturn().getResponse().getContentAsString();
		return JsonPath.read(body, "$.id");
	}

	@Test
	void saveMarksAcknowledgedRecordsPublished() throws Exception {
		String id = save("false");
		mvc.perform(get("/sld/DE/sldstatus/getbyid/" + id)).andExpect(jsonPath("$.status").value("RECEIVED"));

		// With acknowledge=true, the RECEIVED status in the body is stored as PUBLISHED instead.
		String published = save("true");
		mvc.perform(get("/sld/DE/sldstatus/getbyid/" + published)).andExpect(jsonPath("$.status").value("PUBLISHED"));
	}

	@Test
	void getAllAndGetById() throws Exception {
		String id = save("false");
		mvc.perform(get("/sld/DE/sldstatus/getall")).andExpect(status().isOk())
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].id").value(id));
		mvc.perform(get("/sld/DE/sldstatus/getbyid/" + id)).andExpect(status().isOk())
				.andExpect(jsonPath("$.sldId").value(sldId));
	}

	@Test
	void acknowledgeSavesAcknowledgedAndSendsItToTheSource() throws Exception {
		String id = save("false");
		// Acknowledging must POST the record, with its id, sldId and status ACKNOWLEDGED, to the
		// source save URL with acknowledge=true. Under the previous test's rule, that header makes
		// the source store PUBLISHED.
		source.expect(requestTo("http://localhost:8081/sld/DE/sldstatus/save"))
				.andExpect(MockRestRequestMatchers.method(HttpMethod.POST))
				.andExpect(header("acknowledge", "true"))
				.andExpect(MockRestRequestMatchers.jsonPath("$.id").value(id))
				.andExpect(MockRestRequestMatchers.jsonPath("$.sldId").value(sldId))
				.andExpect(MockRestRequestMatchers.jsonPath("$.status").value("ACKNOWLEDGED"))
				.andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));

		mvc.perform(post("/sld/DE/sldstatus/acknowledge/" + id)).andExpect(status().isOk());

		// Fails if the source call was never made. The following get then confirms the local row
		// now holds ACKNOWLEDGED.
		source.verify();
		mvc.perform(get("/sld/DE/sldstatus/getbyid/" + id)).andExpect(jsonPath("$.status").value("ACKNOWLEDGED"));
	}

	@Test
	void acknowledgeFailsWhenTheSourceFails() throws Exception {
		String id = save("false");
		// A 5xx from the source must make the acknowledge request answer 500.
		source.expect(requestTo("http://localhost:8081/sld/DE/sldstatus/save")).andRespond(withServerError());

		mvc.perform(post("/sld/DE/sldstatus/acknowledge/" + id)).andExpect(status().isInternalServerError());
	}

	@Test
	void emptyTableUnknownIdsAndMalformedIds() throws Exception {
		// An empty table answers 204. An unknown but well-formed id also answers 204, and no
		// source call is expected.
		mvc.perform(get("/sld/DE/sldstatus/getall")).andExpect(status().isNoContent());

		mvc.perform(post("/sld/DE/sldstatus/acknowledge/" + UUID.randomUUID())).andExpect(status().isNoContent());

		// "42" cannot be parsed as a UUID, so the request answers 500.
		mvc.perform(post("/sld/DE/sldstatus/acknowledge/42")).andExpect(status().isInternalServerError());
	}
}
