/*
 * JPA entity for one SLD master row; Lombok generates accessors, equality and both constructors.
 */
package com.cyranex.sldmaster.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SldMaster {

    @Id
    private UUID Id = UUID.randomUUID();

    private String status;

    private String gwIdPublisher;

    private Date updatedDate;

    private String countryId;

    private char ibanAccepted;

    private double maxValue;

    private String currency;

    private String comments;

    /**
     * On reads, the value from the matching status record may replace this one.
     */
    private PublicationStatus publicationStatus;

    private boolean ownerOfSld;
}
