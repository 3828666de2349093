package com.ng.integrations.event.model;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Data;

/**
 * The request and response of one call, kept beside its event.
 */
@Data
@Entity
public class ReqResLog {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private Long eventId;

	private String eventName;

	private String request;

	private String response;

	private LocalDateTime createdTime;
}
