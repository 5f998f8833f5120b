/*
 * Spring Data JPA repository for SldMaster rows keyed by UUID; the controller uses it for lookups
 * and saves.
 */
package com.cyranex.sldmaster.dao;

import com.cyranex.sldmaster.model.SldMaster;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SldMasterRepository extends JpaRepository<SldMaster, UUID> {
	Optional<SldMaster> findById(UUID id);
	
	void deleteById(UUID id);
}
