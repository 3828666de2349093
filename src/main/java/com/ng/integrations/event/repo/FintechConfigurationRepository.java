/*
 * Reads and writes config rows by their full name.
 */
package com.ng.integrations.event.repo;

import com.ng.integrations.event.model.FintechConfig;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FintechConfigurationRepository extends JpaRepository<FintechConfig, Long> {

	/**
	 * Derived LIKE query: every row whose name starts with the argument.
	 */
	List<FintechConfig> findByNameStartsWith(String name);

	/**
	 * Returns null when no row has that name.
	 */
	FintechConfig getRecordByName(String name);
}
