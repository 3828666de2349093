/*
 * Stores and reads request and response log rows through the standard JPA repository methods.
 */
package com.ng.integrations.event.repo;

import com.ng.integrations.event.model.ReqResLog;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ReqResLogRepository extends JpaRepository<ReqResLog, Long> {
}
