CREATE TABLE fintech_config (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	value VARCHAR(4000)
);

CREATE TABLE events (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(100),
	reference_id VARCHAR(500),
	workitem_id VARCHAR(255),
	provider VARCHAR(100),
	tenant_id VARCHAR(255),
	transaction_status VARCHAR(50),
	response_code INT,
	call_type VARCHAR(20),
	error_message VARCHAR,
	created_time TIMESTAMP,
	updated_time TIMESTAMP
);

CREATE TABLE req_res_log (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	event_id BIGINT,
	event_name VARCHAR(100),
	request VARCHAR,
	response VARCHAR,
	created_time TIMESTAMP
);
