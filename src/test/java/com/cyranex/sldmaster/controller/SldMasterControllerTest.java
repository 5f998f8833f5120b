/*
 * Integration tests that drive the master-record endpoints through MockMvc against the real
 * repositories. They stub the outgoing HTTP calls with a MockRestServiceServer bound to the
 * application's RestTemplate. The tests check four things: saving creates a matching status
 * record, and publishing forwards the record to the destination URL. Each response takes its
 * publication status from the status table. Update, empty-table, unknown-id and malformed-id cases
 * answer with fixed HTTP codes.
 */
package com.cyranex.sldmaster.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.cyranex.sldmaster.dao.SldMasterRepository;
import com.cyranex.sldmaster.model.PublicationStatus;
import com.cyranex.sldstatus.dao.SldStatusRepository;
import com.cyranex.sldstatus.model.SldStatus;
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

/**
 * The destination URL set here must match the URLs in the mock expectations below, or no
 * expectation matches the outgoing request.
 */
@SpringBootTest(properties = {"destination.server.url=http://localhost:8082", "source.server.url=http://localhost:8081"})
@AutoConfigureMockMvc
class SldMasterControllerTest {

    // The body carries countryId FR, but the tests expect DE in responses, so the country in the
    // request path overrides the body value.
    private static final String MASTER = "{\"gwIdPublisher\":\"GW1\",\"countryId\":\"FR\",\"currency\":\"EUR\"}";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private SldMasterRepository mrepo;

    @Autowired
    private SldStatusRepository srepo;

    @Autowired
    private RestTemplate restTemplate;

    private MockRestServiceServer destination;

    // Both tables are emptied before each test, so the "$[0]" and empty-table checks see only that
    // test's rows. Rebinding the mock server then drops any expectations left from an earlier
    // test.
    @BeforeEach
    void setUp() {
        mrepo.deleteAll();
        srepo.deleteAll();
        destination = MockRestServiceServer.bindTo(restTemplate).build();
    }

    // Saves MASTER under country DE, requires HTTP 200, and returns the new record's id as a
    // string read from the response JSON.
    private String save() throws Exception {
        String body = mvc.perform(post("/sld/DE/sldmaster/save").contentType(MediaType.APPLICATION_JSON).content(MASTER))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.id");
    }

    @Test
    void saveOwnsNewRecordsAndMarksPublishedOnesReceived() throws Exception {
        String body = mvc.perform(post("/sld/DE/sldmaster/save").contentType(MediaType.APPLICATION_JSON).content(MASTER))
                .andExpect(jsonPath("$.countryId").value("DE"))
                .andExpect(jsonPath("$.ownerOfSld").value(true))
                .andExpect(jsonPath("$.publicationStatus").value("NOT_SENT")).andReturn().getResponse().getContentAsString();
        // A plain save also writes a status row keyed by the master id, and that row starts as
        // NOT_SENT.
        assertEquals(PublicationStatus.NOT_SENT, srepo.findBySldId(UUID.fromString(JsonPath.read(body, "$.id"))).get().getStatus());

        // The same body posted with publish=true is treated as an incoming copy: the stored record
        // is not owned and is marked RECEIVED.
        mvc.perform(post("/sld/DE/sldmaster/save").header("publish", "true").contentType(MediaType.APPLICATION_JSON).content(MASTER))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.ownerOfSld").value(false))
                .andExpect(jsonPath("$.publicationStatus").value("RECEIVED"));
    }

    @Test
    void publishSendsTheRecordToTheDestinationAndMarksItSent() throws Exception {
        String id = save();
        // Publishing must POST the record, with its own id, to the destination save URL for the
        // same country and set the publish header to true, matching the flow the previous test
        // checks.
        destination.expect(requestTo("http://localhost:8082/sld/DE/sldmaster/save"))
                .andExpect(MockRestRequestMatchers.method(HttpMethod.POST))
                .andExpect(header("publish", "true"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.id").value(id))
                .andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));

        mvc.perform(post("/sld/DE/sldmaster/publish/" + id)).andExpect(status().isOk());

        // Fails if the expected destination call was never made.
        destination.verify();
        mvc.perform(get("/sld/DE/sldmaster/getbyid/" + id)).andExpect(jsonPath("$.publicationStatus").value("SENT"));
    }

    @Test
    void publishAnswers500AndLeavesTheRecordNotSentWhenTheDestinationFails() throws Exception {
        String id = save();
        // A 5xx from the destination must surface as 500 and must leave the status unchanged at
        // NOT_SENT.
        destination.expect(requestTo("http://localhost:8082/sld/DE/sldmaster/save")).andRespond(withServerError());

        mvc.perform(post("/sld/DE/sldmaster/publish/" + id)).andExpect(status().isInternalServerError());

        mvc.perform(get("/sld/DE/sldmaster/getbyid/" + id)).andExpect(jsonPath("$.publicationStatus").value("NOT_SENT"));

        // This save goes to a country segment containing a space and has no status check.
        // Publishing its id afterwards must also answer 500, with no new expectation registered on
        // the mock server.
        String body = mvc.perform(post("/sld/D E/sldmaster/save").contentType(MediaType.APPLICATION_JSON).content(MASTER))
                .andReturn().getResponse().getContentAsString();
        mvc.perform(post("/sld/DE/sldmaster/publish/" + JsonPath.read(body, "$.id"))).andExpect(status().isInternalServerError());
    }

    @Test
    void getAllAndGetByIdShowTheStatusRecordsPublicationStatus() throws Exception {
        String id = save();
        SldStatus record = srepo.findBySldId(UUID.fromString(id)).get();
        // The status is changed directly in the status table, so the master endpoints below can
        // only show PUBLISHED by reading it from there.
        record.setStatus(PublicationStatus.PUBLISHED);
        srepo.save(record);

        mvc.perform(get("/sld/DE/sldmaster/getall")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].publicationStatus").value("PUBLISHED"));
        mvc.perform(get("/sld/DE/sldmaster/getbyid/" + id)).andExpect(status().isOk())
                .andExpect(jsonPath("$.publicationStatus").value("PUBLISHED"));
    }

    @Test
    void updateByIdChangesOnlyStatusAndComments() throws Exception {
        String id = save();
        // The body also tries to change gwIdPublisher and currency. The response keeps GW1 and
        // EUR, showing those fields are ignored.
        mvc.perform(put("/sld/DE/sldmaster/updatebyid/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"status\":\"final\",\"comments\":\"checked\",\"gwIdPublisher\":\"GW9\",\"currency\":\"USD\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("final"))
                .andExpect(jsonPath("$.comments").value("checked"))
                .andExpect(jsonPath("$.gwIdPublisher").value("GW1"))
                .andExpect(jsonPath("$.currency").value("EUR"));
    }

    @Test
    void emptyTableUnknownIdsAndMalformedIds() throws Exception {
        // An empty table answers 204 rather than an empty list.
        mvc.perform(get("/sld/DE/sldmaster/getall")).andExpect(status().isNoContent());

        String unknown = UUID.randomUUID().toString();
        mvc.perform(get("/sld/DE/sldmaster/getbyid/" + unknown)).andExpect(status().isNoContent());
        mvc.perform(post("/sld/DE/sldmaster/publish/" + unknown)).andExpect(status().isNoContent());
        mvc.perform(put("/sld/DE/sldmaster/updatebyid/" + unknown).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isNoContent());

        // "42" is not a UUID, so parsing the id fails and the request answers 500 instead of 204.
        mvc.perform(get("/sld/DE/sldmaster/getbyid/42")).andExpect(status().isInternalServerError());
    }
}
