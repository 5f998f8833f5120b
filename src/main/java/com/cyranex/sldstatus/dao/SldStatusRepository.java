/*
 * Spring Data JPA repository for SldStatus keyed by UUID, adding a lookup by sld id to the
 * standard finders.
 */
package com.cyranex.sldstatus.dao;

import com.cyranex.sldstatus.model.SldStatus;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SldStatusRepository  extends JpaRepository<SldStatus, UUID> {

	
	@Override
	Optional<SldStatus> findById(final UUID id);
	Optional<SldStatus> findBySldId(final UUID sldId);
}
