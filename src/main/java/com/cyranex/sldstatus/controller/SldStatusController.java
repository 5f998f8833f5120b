/*
 * Exposes REST endpoints under sld/{ccode}/sldstatus that store, list, fetch and acknowledge
 * status records through the JPA repository. Acknowledging takes two steps: the record is rebuilt
 * with ACKNOWLEDGED status and saved locally, then posted with an acknowledge=true header to the
 * save endpoint of the server at source.server.url, where save turns it into PUBLISHED. Each
 * endpoint turns any exception into 500 with no body, and a missing record or empty table gives
 * 204.
 */
package com.cyranex.sldstatus.controller;

import com.cyranex.sldmaster.model.PublicationStatus;
import com.cyranex.sldstatus.dao.SldStatusRepository;
import com.cyranex.sldstatus.model.SldStatus;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@CrossOrigin
@RestController
@RequestMapping("sld/{ccode}/sldstatus")
public class SldStatusController {

	
	@Autowired 
	private SldStatusRepository repo;
	
	@Autowired
	private RestTemplate restTemplate;
	
	/**
	 * Base URL of the remote server; publishAPI appends /sld/{country}/sldstatus/save to it, so a
	 * trailing slash here would give a double slash in the path.
	 */
	@Value("${source.server.url}")
	private String url;
	
	/**
	 * save of SldStatus record
	 * @param ccode country code, stored on the record
	 * @param acknowledge when "true", the record is marked as published
	 * @param sStatus the record to save
	 * @return the saved record
	 */
	@PostMapping("/save")
	public ResponseEntity<SldStatus> save(@PathVariable("ccode") String ccode,
			@RequestHeader(value = "acknowledge", required = false) String acknowledge, @RequestBody SldStatus sStatus) {
		try {
			// The country code from the path replaces whatever country the body carries, and the
			// update time is reset on every save.
			sStatus.setCountryId(ccode);
			sStatus.setUpdatedDate(new Date());
			Optional<SldStatus> stored = repo.findById(sStatus.getId());
			if (stored.isPresent()) {
				sStatus.setId(stored.get().getId());
			}
			// Boolean.valueOf ignores case and returns false for null, so an absent header or any
			// value other than "true" keeps the status sent in the body.
			if(Boolean.valueOf(acknowledge)) {
				sStatus.setStatus(PublicationStatus.PUBLISHED);
			} 
			
			return new ResponseEntity<SldStatus>(repo.save(sStatus), HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<SldStatus>((SldStatus) null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

	}
	/**
	 * retrieves all sld status records
	 */
	@GetMapping(value = "/getall")
	public ResponseEntity<List<SldStatus>> getAll() {
		try {
			List<SldStatus> ssList = new ArrayList<>();
			// Results are copied into a fresh list so emptiness can be tested; an empty table
			// answers 204 rather than an empty array.
			repo.findAll().forEach(ssList::add);
			if (ssList.isEmpty()) {
				return new ResponseEntity<>(HttpStatus.NO_CONTENT);
			}
			return new ResponseEntity<List<SldStatus>>(ssList, HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<List<SldStatus>>((List<SldStatus>) null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * retrieve sldstatus by id
	 */
	@GetMapping(value="/getbyid/{id}")
	public ResponseEntity<SldStatus> getStatusById(@PathVariable String id) {
		try {
			// A malformed id makes UUID.fromString throw, which the catch turns into 500, while a
			// well-formed unknown id falls through to 204.
			Optional<SldStatus> stored = repo.findById(UUID.fromString(id));
			if (stored.isPresent()) {
				return new ResponseEntity<SldStatus>(stored.get(), HttpStatus.OK);
			}
		} catch (Exception e) {
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}
	
	
	/**
	 * acknowledge the sld status
	 * @param id id of the sld status record
	 * @return the acknowledged record
	 */
	@PostMapping(value="/acknowledge/{id}")
	public ResponseEntity<SldStatus> acknowledge(@PathVariable String id) {
		try {
			Optional<SldStatus> status = repo.findById(UUID.fromString(id));
			if(status.isPresent()) {
				// A fresh record is built rather than changing the stored one, so only id, sld id,
				// country and publisher carry over, and the comments are replaced.
				SldStatus stat = buildStatus(status.get(), PublicationStatus.ACKNOWLEDGED);
				// The local save happens before the remote post; if the post throws, the record
				// stays ACKNOWLEDGED here and the caller gets 500.
				repo.save(stat);
				publishAPI(stat);
				return new ResponseEntity<>(stat, HttpStatus.OK);
			}
		}catch(Exception e) {
			return new ResponseEntity<SldStatus>((SldStatus) null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}
	
	/**
	 * builds the sldstatus
	 * @param sStatus record to copy id, sld id, country and publisher from
	 * @param publicationStatus status to set
	 * @return the new record
	 */
	private SldStatus buildStatus(final SldStatus sStatus, final PublicationStatus publicationStatus) {
		SldStatus status = new SldStatus();
		status.setId(sStatus.getId());
		status.setSldId(sStatus.getSldId());
		status.setCountryId(sStatus.getCountryId());
		status.setGwIdPublisher(sStatus.getGwIdPublisher());
		status.setUpdatedDate(new Date());
		status.setStatus(publicationStatus);
		status.setComments("sld status record");
		return status;
	}
	/**
	 * publishes the sld status to source server
	 * @param sStatus record to publish
	 * @throws URISyntaxException
	 */
	private void publishAPI(SldStatus sStatus) throws URISyntaxException {
		HttpHeaders headers = new HttpHeaders();
		headers.set("acknowledge", "true");
		HttpEntity<SldStatus> entity = new HttpEntity<SldStatus>(sStatus, headers);
		URI uri = new URI(url + "/sld/" + sStatus.getCountryId() + "/sldstatus/save");
		// The acknowledge header makes the receiving save set PUBLISHED; the returned body is
		// discarded.
		restTemplate.postForObject(uri, entity, SldStatus.class);
	}
}
