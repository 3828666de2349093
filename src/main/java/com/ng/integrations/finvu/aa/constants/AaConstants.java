/*
 * Holds the string constants for the account-aggregator integration. These are labels for each
 * upstream call, configuration-row names read by prefix in the config class, JSON field names and
 * angle-bracketed tokens. Nothing is computed here, and every member is a public static final
 * String.
 */
package com.ng.integrations.finvu.aa.constants;

public class AaConstants {
	
	
	// API calls
	public static final String FINVU_AA_USER_LOGIN = "UserLogin";
	public static final String FINVU_AA_CONSENT_REQUEST_ENCRYPT = "ConsentRequestEncrypt";
	public static final String FINVU_AA_CONSENT_STATUS = "ConsentStatus";
	public static final String FINVU_AA_FI_DATA_REQUEST = "FiDataRequest";
	public static final String FINVU_AA_FI_STATUS = "FiStatus";
	public static final String FINVU_AA_FI_FETCH = "FiFetch";
	public static final String FINVU_AA_FI_CONSENT_CALLBACK = "FIConsentCallBack";
	public static final String FINVU_AA_FI_DATA_CALLBACK = "FIDataCallBack";
	public static final String PROVIDER = "PERFIOS";
	/**
	 * Root prefix for configuration-row names. "finvu.aa.internal" and every "finvu.aa.*" key
	 * below start with it, so a prefix query on this value returns all of them.
	 */
	public static final String FINVU_AA_CONFIG_BASE_NAME = "finvu.aa";
	/**
	 * Each credential setting comes as a pair: a full row name under the prefix and a bare key.
	 * The bare key is the last segment of the row name, for example finvu.aa.clientId and
	 * clientId.
	 */
	public static final String FINVU_AA_NEWGEN_CLIENT_ID = "finvu.aa.clientId";
	public static final String FINVU_AA_NEWGEN_CLIENT_ID_KEY = "clientId";
	public static final String FINVU_AA_NEWGEN_CLIENT_SECRET = "finvu.aa.clientSecret";
	public static final String FINVU_AA_NEWGEN_CLIENT_SECRET_KEY = "clientSecret";
	/**
	 * Narrower prefix used for the internal properties bean. Rows under it also show up in the
	 * broader finvu.aa map.
	 */
	public static final String FINVU_AA_INTERNAL_CONFIG_BASE_NAME = "finvu.aa.internal";
	/**
	 * Unlike the neighbouring keys, this one begins with a dot and has no prefix, so on its own it
	 * is not a complete row name. The three constants after it are short parameter names.
	 */
	public static final String FINVU__RESPONSE_URL_KEY = ".response.base.url";
	public static final String FINVU__RESPONSE_URL_ENC_PARAM_KEY = "ecreq";
	public static final String FINVU__RESPONSE_URL_REQDT_PARAM_KEY = "reqdate";
	public static final String FINVU__RESPONSE_URL_FI_PARAM_KEY = "fi";

	// API Urls
	public static final String FINVU_AA_BASE_URL = "finvu.aa.base.url";

	/**
	 * Row names for per-operation URL settings. They follow the finvu.aa.<operation>.url pattern,
	 * so they land in the map built from the finvu.aa prefix.
	 */
	public static final String FINVU_AA_USER_LOGIN_API_URL = "finvu.aa.userLogin.url";

	public static final String FINVU_AA_CONSENT_REQUEST_ENCRYPT_API_URL = "finvu.aa.consentRequestEncrypt.url";

	public static final String FINVU_AA_FI_DATA_REQUEST_API_URL = "finvu.aa.fiDataRequest.url";

	public static final String FINVU_AA_CONSENT_STATUS_API_URL = "finvu.aa.consentStatus.url";

	public static final String FINVU_AA_FI_STATUS_API_URL = "finvu.aa.fiStatus.url";

	public static final String FINVU_AA_FI_FETCH_API_URL = "finvu.aa.fiFetch.url";

	/**
	 * The callback settings use the same finvu.aa prefix and are loaded into the same map as the
	 * call URLs.
	 */
	public static final String FINVU_CALLBACK_BASE_URL = "finvu.aa.callback.base.url";

	public static final String FINVU_CONSENT_CALLBACK_API_URL = "finvu.aa.consentcallback.api.url";

	public static final String FINVU_DATA_CALLBACK_API_URL = "finvu.aa.datacallback.api.url";

	public static final String FINVU_AA_MOCK_FLAG = "finvu.aa.mock_flag";
	
	public static final String FINVU_AA_ACCESS_TOKEN_VALUE = "finvu.aa.access.token";
	
	/**
	 * Row names for the request header fields. Each one matches a *_NAME constant below by its
	 * last segment, for example finvu.aa.rid and rid.
	 */
	public static final String FINVU_AA_RID = "finvu.aa.rid";
	public static final String FINVU_AA_TS = "finvu.aa.ts";
	public static final String FINVU_AA_CHANNEL_ID = "finvu.aa.channelId";
	public static final String FINVU_AA_USER_ID = "finvu.aa.userId";
	public static final String FINVU_AA_PASSWORD = "finvu.aa.password";


	/**
	 * GstTurnover follows the same pattern as the calls above: a short label plus a finvu.aa URL
	 * row name.
	 */
	public static final String FINVU_AA_GST_TURNOVER = "GstTurnover";
	public static final String FINVU_AA_GST_TURNOVER_API_URL = "finvu.aa.gstTurnover.url";

	// field names
	public static final String FINVU_AA_RID_NAME = "rid";
	public static final String FINVU_AA_TS_NAME = "ts";
	public static final String FINVU_AA_CHANNEL_ID_NAME = "channelId";
	public static final String FINVU_AA_USER_ID_NAME = "userId";
	public static final String FINVU_AA_PASSWORD_NAME = "password";
	
	/**
	 * Plain JSON field names for the header and body parts of a message.
	 */
	public static final String FINVU_AA_HEADER_NAME = "header";
	public static final String FINVU_AA_BODY_NAME = "body";
	public static final String FINVU_AA_ACCESS_TOKEN_HEADER = "Bearer Token";
	/**
	 * Angle-bracketed tokens whose inner names match the controller's path variables:
	 * consentHandleId, custId, consentId, sessionId and consentHandle.
	 */
	public static final String FINVU_AA_CONSENT_HANDLE_ID = "<consentHandleId>";
	public static final String FINVU_AA_CUST_ID = "<custId>";
	public static final String FINVU_AA_CONSENT_ID = "<consentId>";
	public static final String FINVU_AA_SESSION_ID = "<sessionId>";
	public static final String FINVU_AA_CONSENT_HANDLE = "<consentHandle>";
	/**
	 * Sits under the finvu.aa prefix, so it is read into the same map as the URL settings.
	 */
	public static final String FINVU_AA_REQ_RES_LOG_FLAG = "finvu.aa.req.res.log.flag";
}
