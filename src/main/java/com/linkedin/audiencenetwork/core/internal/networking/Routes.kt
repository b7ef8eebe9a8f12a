package com.linkedin.audiencenetwork.core.internal.networking

/**
 * An internal object that many of the network calls will be using the keys from
 */
internal object Routes {
    // query param
    const val QUERY_PARAM = "q"

    // content types
    const val APPLICATION_JSON_CONTENT_TYPE = "application/json"
    const val APPLICATION_FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded"
    const val APPLICATION_TEXT_PLAIN_CONTENT_TYPE = "text/plain"

    // schemes
    const val HTTPS_SCHEME = "https"
    const val HTTP_SCHEME = "http"

    // authorities
    var LINKEDIN_HOST = "lan.sdk.vendor.example"
    /**
     * Scheme, host and port (e.g. "http://127.0.0.1:8080") that every request goes to instead of
     * "https://<host>", for a stand-in backend. Null, the default, keeps the real hosts. Starts from
     * the system property "lanSdk.serverBaseUrl".
     */
    var SERVER_BASE_URL: String? = System.getProperty("lanSdk.serverBaseUrl")
    /**
     * This is a const, so updateLinkedInHost never changes it.
     */
    const val LINKEDIN_MEASURE_AUTHORITY = "www.vendor-measure.example"

    /**
     * LINKEDIN_HOST is process-wide, and every later read sees the new value. It starts equal to
     * the disabled choice, so it only moves to the other host once this is called with false.
     */
    fun updateLinkedInHost(isEiTrafficDisabled: Boolean) {
        if (isEiTrafficDisabled) {
            LINKEDIN_HOST = "lan.sdk.vendor.example"
        } else {
            LINKEDIN_HOST = "lan.sdk.vendor-ei.example"
        }
    }

    // paths
    const val AUTH_TOKEN_PATH = "/lanSdkAccessTokens"
    const val LAN_SDK_TELEMETRY_EVENTS_PATH = "/lanSdkTelemetryEvents"
    const val LINKEDIN_TRACKING_PATH = "/event"
    const val ODP_IP_GRAPH_CANDIDATE_GROUPS_AND_BLOOM_FILTER_PATH = "/odpCandidateCohorts"
    const val ODP_PROXY_GRAPH_CANDIDATE_GROUPS_AND_FEATURES_PATH = "/odpCandidateGroupsAndFeatures"
    const val ODP_PROXY_GRAPH_MODELS_PATH = "/odpProxyModels"
    const val ODP_CLIENT_INFO_PATH = "/odpClientInfo"
    const val CONVERSION_RULES_PATH = "/lanSdkAdConversions"

    // header keys
    const val REQUEST_CONTENT_TYPE_KEY = "Content-Type"
    /**
     * "Accept" names the content type wanted in the reply, not the one sent.
     */
    const val RESPONSE_CONTENT_TYPE_KEY = "Accept"
    const val AUTHORIZATION = "Authorization"

    // restli constants
    const val HTTP_METHOD_OVERRIDE_KEY = "X-HTTP-Method-Override"
    const val RESTLI_METHOD_KEY = "X-RestLi-Method"
    const val RESTLI_PROTOCOL_VERSION_KEY = "X-RestLi-Protocol-Version"
    /**
     * Sent as the value of RESTLI_PROTOCOL_VERSION_KEY.
     */
    const val RESTLI_PROTOCOL_VERSION_VALUE = "2.0.0"
    const val RESTLI_ACTION = "action"
    const val RESTLI_FETCH = "fetch"
    const val RESTLI_SUBMIT = "submit"
    const val RESTLI_CREATE = "create"

    // auth token keys
    const val GRANT_TYPE_KEY = "grant_type"
    const val GRANT_TYPE_VAL = "client_credentials"
    /**
     * This is the field name only; the secret itself is not held here.
     */
    const val CLIENT_SECRET_KEY = "clientSecret"
    const val AUTHORIZATION_BEARER = "Bearer"

    // auth token response keys
    const val RESPONSE_ELEMENTS_KEY = "elements"
    const val RESPONSE_VALUE_KEY = "value"

    // client event keys
    const val EVENTS_KEY = "events"
    const val LAN_SDK_CLIENT_KEY = "lanSdkClient"
}
