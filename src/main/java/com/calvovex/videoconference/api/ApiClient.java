package com.calvovex.videoconference.api;

/**
 * The client of the vendor server.
 */
public class ApiClient {
    /** Page shown by PrivacyServiceActivity for the privacy policy. */
    public static final String PRIVACY_POLICY_URL = "https://meet.example.com/privacy_policy.html";
    /** Page shown by PrivacyServiceActivity for the user agreement. */
    public static final String USER_AGREEMENT_URL = "https://meet.example.com/user_agreement.html";
}
