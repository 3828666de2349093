/*
 * Data access for call events, including the lookup that ties a later notification back to its
 * consent request.
 */
package com.ng.integrations.event.repo;

import com.ng.integrations.event.model.Events;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Handle "h9" matches reference id "h9#u@bank" but not "h90#x"; with no match the query returns
 * null.
 */
@Repository
public interface EventRepository extends JpaRepository<Events, Long> {

	/**
	 * The newest consent request event whose reference id is "<consentHandle>#<custId>".
	 */
	@Query(value = "SELECT * FROM events WHERE name = 'ConsentRequestEncrypt' AND reference_id LIKE CONCAT(?1, '#%') ORDER BY id DESC LIMIT 1", nativeQuery = true)
	Events findLatestByNameLike(String consentHandle);
}
