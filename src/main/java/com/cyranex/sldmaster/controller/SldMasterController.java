/*
 * Serves REST endpoints for SLD master records, scoped by a country code in the path. Save creates
 * or overwrites a record, and both save and publish also store a matching status record through
 * the second repository. Publish forwards a stored record to the save endpoint of the server at
 * destination.server.url with a publish header, and marks it SENT locally only once that call
 * returns. Both read endpoints overlay each master's publication status from its status record.
 * Any failure turns into a 500 response with no body.
 */
package com.cyranex.sldmaster.controller;

import com.cyranex.sldmaster.dao.SldMasterRepository;
import com.cyranex.sldmaster.model.PublicationStatus;
import com.cyranex.sldmaster.model.SldMaster;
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
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@CrossOrigin
@RestController
@RequestMapping("/sld/{ccode}/sldmaster")
public class SldMasterController {

    @Autowired
    private SldMasterRepository mrepo;

    @Autowired
    private SldStatusRepository srepo;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Base URL of the receiving server; publishAPI appends the path of that server's save endpoint
     * to it.
     */
    @Value("${destination.server.url}")
    private String url;

    @PostMapping("/save")
    public ResponseEntity<SldMaster> save(@PathVariable("ccode") String ccode, @RequestHeader(value = "publish", required = false) String publish, @RequestBody SldMaster sMaster) {
        try {
            // A null status becomes "draft". The country always comes from the path, overriding
            // any value in the body, and the update time is reset on every save.
            sMaster.setStatus(sMaster.getStatus() != null ? sMaster.getStatus() : "draft");
            sMaster.setCountryId(ccode);
            sMaster.setUpdatedDate(new Date());

            Optional<SldMaster> stored = mrepo.findById(sMaster.getId());
            if (stored.isPresent()) {
                sMaster.setId(stored.get().getId());
            }

            // An absent or empty publish header means the record is locally owned; any value, even
            // "false", marks it as not owned. Boolean.valueOf is true only for "true" ignoring
            // case, so a header of "yes" gives ownerOfSld false with NOT_SENT.
            sMaster.setOwnerOfSld(!StringUtils.hasLength(publish));
            PublicationStatus publicationStatus = PublicationStatus.NOT_SENT;
            if (Boolean.valueOf(publish)) {
                publicationStatus = PublicationStatus.RECEIVED;
            }
            sMaster.setPublicationStatus(publicationStatus);

            // The master is saved before its status record, and the status record copies the
            // master's id and update date.
            mrepo.save(sMaster);
            srepo.save(buildStatus(sMaster, publicationStatus));

            return new ResponseEntity<SldMaster>(sMaster, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<SldMaster>((SldMaster) null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping("/publish/{id}")
    public ResponseEntity<SldMaster> publish(@PathVariable String id) {
        try {
            // A malformed id makes UUID.fromString throw, which gives 500; an unknown id gives
            // 204.
            Optional<SldMaster> stored = mrepo.findById(UUID.fromString(id));
            if (stored.isPresent()) {
                publishAPI(stored.get());

                return new ResponseEntity<SldMaster>(stored.get(), HttpStatus.OK);
            }
            return new ResponseEntity<SldMaster>(HttpStatus.NO_CONTENT);
        } catch (Exception e) {
            return new ResponseEntity<SldMaster>((SldMaster) null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private void publishAPI(SldMaster sMaster) throws URISyntaxException {
        try {
            HttpHeaders headers = new HttpHeaders();
            // The target save endpoint reads this header to set RECEIVED and not-owned on its
            // copy.
            headers.set("publish", "true");

            HttpEntity<SldMaster> entity = new HttpEntity<>(sMaster, headers);
            URI uri = new URI(url + "/sld/" + sMaster.getCountryId() + "/sldmaster/save");

            restTemplate.postForObject(uri, entity, SldMaster.class);

            // Local state changes only after the remote POST returns. A RestClientException is
            // rethrown before this point, so the stored record keeps its previous status and
            // publish answers 500.
            sMaster.setPublicationStatus(PublicationStatus.SENT);

            mrepo.save(sMaster);
            srepo.save(buildStatus(sMaster, PublicationStatus.SENT));
        } catch (RestClientException e) {
            e.printStackTrace();
            throw e;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Uses the master's id both as the status record's own id and as its sldId, so every save for
     * one master targets the same status id; the comment is fixed text.
     */
    private SldStatus buildStatus(final SldMaster sMaster, final PublicationStatus publicationStatus) {
        SldStatus status = new SldStatus();
        status.setId(sMaster.getId());
        status.setSldId(sMaster.getId());
        status.setCountryId(sMaster.getCountryId());
        status.setGwIdPublisher(sMaster.getGwIdPublisher());
        status.setUpdatedDate(sMaster.getUpdatedDate());

        status.setStatus(publicationStatus);
        status.setComments("sld status record");
        return status;
    }

    @GetMapping("/getall")
    public ResponseEntity<List<SldMaster>> getAll() {
        try {
            List<SldMaster> smList = new ArrayList<SldMaster>();
            mrepo.findAll().forEach(smList::add);
            if (smList.isEmpty()) {
                return new ResponseEntity<>(HttpStatus.NO_CONTENT);
            }

            // When a status record is found, its status replaces each master's publication status
            // on the returned objects; masters without one keep their stored value.
            smList.forEach(sMaster -> {
                Optional<SldStatus> status = srepo.findBySldId(sMaster.getId());
                if (status.isPresent()) {
                    sMaster.setPublicationStatus(status.get().getStatus());
                }
            });

            return new ResponseEntity<List<SldMaster>>(smList, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>((List<SldMaster>) null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/getbyid/{id}")
    public ResponseEntity<SldMaster> getMasterById(@PathVariable String id) {
        try {
            Optional<SldMaster> stored = mrepo.findById(UUID.fromString(id));
            if (stored.isPresent()) {
                SldMaster sMaster = stored.get();

                // Same overlay as getAll, applied to a single record.
                Optional<SldStatus> status = srepo.findBySldId(sMaster.getId());
                if (status.isPresent()) {
                    sMaster.setPublicationStatus(status.get().getStatus());
                }

                return new ResponseEntity<SldMaster>(stored.get(), HttpStatus.OK);
            }
            return new ResponseEntity<SldMaster>(HttpStatus.NO_CONTENT);
        } catch (Exception e) {
            return new ResponseEntity<SldMaster>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PutMapping("/updatebyid/{id}")
    public ResponseEntity<SldMaster> updateMasterById(@PathVariable String id, @RequestBody SldMaster sMaster) {
        try {
            Optional<SldMaster> stored = mrepo.findById(UUID.fromString(id));
            if (stored.isPresent()) {
                // Only status and comments are copied from the body. Every other field, including
                // the body's id, is ignored, and no status record is written.
                stored.get().setStatus(sMaster.getStatus());
                stored.get().setComments(sMaster.getComments());
                return new ResponseEntity<>(mrepo.save(stored.get()), HttpStatus.OK);
            }
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        } catch (Exception e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
