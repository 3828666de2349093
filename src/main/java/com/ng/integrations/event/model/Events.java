/*
 * Persistent record of one call's lifecycle, moved through transaction statuses such as
 * "initiated", "pending" and "failed" as the utilities update it.
 */
package com.ng.integrations.event.model;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.UpdateTimestamp;

import lombok.Data;

/**
 * One call made through the service and its outcome.
 */
@Data
@Entity
public class Events {

	/**
	 * IDENTITY ids grow with each insert, so the latest-event query's highest id is the newest
	 * row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	private String referenceId;

	private String workitemId;

	private String provider;

	private String tenantId;

	private String transactionStatus;

	private Integer responseCode;

	private String callType;

	private String errorMessage;

	private LocalDateTime createdTime;

	/**
	 * Hibernate fills this on insert and on update; createdTime is set by hand instead.
	 */
	@UpdateTimestamp
	private LocalDateTime updatedTime;
}
