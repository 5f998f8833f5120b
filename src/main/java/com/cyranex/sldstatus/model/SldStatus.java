/*
 * JPA entity holding one publication-status record, linked to a master record through sldId, with
 * Lombok generating its accessors and equality.
 */
package com.cyranex.sldstatus.model;

import com.cyranex.sldmaster.model.PublicationStatus;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

@Entity
@Data
public class SldStatus {

    /**
     * The key is set by the field initializer, so each new instance already has a random UUID
     * before it is saved.
     */
    @Id
    private UUID Id = UUID.randomUUID();

    private UUID sldId;

    private String countryId;

    private String gwIdPublisher;

    private Date updatedDate;

    private PublicationStatus status;

    private String comments;
}
