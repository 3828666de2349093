/*
 * Supplies canned responses from the classpath for use in place of live aggregator calls. The text
 * methods read a .json resource line by line, and the PDF and ZIP methods copy the raw bytes of a
 * .pdf or .zip resource. Each resource name is either fixed in the method or built from the
 * caller's api_name plus the extension. Instances hold no state, so FinvuUtiliy creates a fresh
 * one with new MockAaResponse() on each mock call.
 */
package com.ng.integrations.finvu.aa.mock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockAaResponse {

	private static final Logger log = LoggerFactory.getLogger(MockAaResponse.class);

	/**
	 * Any exception is printed and swallowed, including the NullPointerException from a missing
	 * resource. The caller then gets an empty string rather than an error.
	 */
	public String getMockResponse(String api_name) {
		String DATA_Perfios = "";
		log.debug("api name " + api_name);
		if (DATA_Perfios.equals(""))
			try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(api_name + ".json")) {
				StringBuilder sb = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 65728)) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Lines are appended without separators, so the resource's line breaks are
						// dropped. The reader decodes using the platform default charset.
						sb.append(line);
					}
				}
				DATA_Perfios = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return DATA_Perfios;
	}

	
	
//	MOCK TEST FOR UPLOAD BANK STATEMENT
	public String uploadBankStatementMock() throws IOException {
		// Unlike getMockResponse, this does not catch a missing BSAUploadResponse.json: the null
		// stream makes InputStreamReader throw NullPointerException to the caller.
		String mock = null;
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("BSAUploadResponse.json")) {

			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 65728)) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}
	
	
	
	//MOCK TEST FOR BSA REPORT RETAIL
	public String getBSAReport() throws IOException {
		// Reads BSA_Report_retail.json the same way as uploadBankStatementMock, and fails the same
		// way.
		String mock = null;
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("BSA_Report_retail.json")) {

			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 65728)) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}
	
	
	

	
	//MOCK TEST FOR REFERENCE_ID API
	public String getMockReferenceId() throws IOException {
		// Reads BSAReferenceId.json the same way as uploadBankStatementMock.
		String mock = null;
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("BSAReferenceId.json")) {

			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 65728)) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}
	
	
	

	// MOCK TEST FOR PERFIOS
	public String getMockPerfiosResponse(String api_name) throws IOException {
		// Builds the resource name from api_name like getMockResponse, but failures propagate
		// instead of yielding an empty string.
		String mock = null;
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(api_name + ".json")) {

			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 65728)) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			mock = sb.toString();
		}
		return mock;
	}

	// PDF FILE
	public byte[] getMockPDF(String api_name) throws IOException {
		log.debug("api_name  " + api_name);
		// Bytes are copied unchanged in 65535-byte chunks until read returns -1. A missing
		// resource leaves input null, so the first read throws NullPointerException.
		InputStream input = this.getClass().getClassLoader().getResourceAsStream(api_name + ".pdf");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[65535];
		try (input) {
			for (int len = input.read(buffer); len != -1; len = input.read(buffer)) {
				os.write(buffer, 0, len);
			}
		}

		return os.toByteArray();
	}

	/**
	 * Reads from a file system path, not the classpath, and decodes with the platform default
	 * charset.
	 */
	private static String readFileAsString(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	// ZIP - FILE
	public byte[] getMockZip(String api_name) throws IOException {
		log.debug("api_name  " + api_name);
		// Performs the same byte copy as getMockPDF, using the .zip resource.
		InputStream input = this.getClass().getClassLoader().getResourceAsStream(api_name + ".zip");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[65535];
		try (input) {
			for (int len = input.read(buffer); len != -1; len = input.read(buffer)) {
				os.write(buffer, 0, len);
			}
		}

		return os.toByteArray();
	}

}
