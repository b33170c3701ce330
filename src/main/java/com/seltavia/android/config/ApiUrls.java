package com.seltavia.android.config;

public class ApiUrls {
	/*
	 * Method: Keeps up with some general constants of paths corresponding to different methods
	 * Usage: Import and access statically
	 */
	static public String host = System.getProperty("seltavia.api.host", "api.service.example");
	/**
	 * The scheme must include "://" because baseUrl joins it straight onto the host.
	 */
	static public String scheme = System.getProperty("seltavia.api.scheme", "https://");
	static public String pathSuffix = "";
    static public String apiVersion = "/v1";
    static public String verifyPath = "/verify";
    static public String shareUrl = "http://share.service.example/";
    static public int version = 31;
    
	static public String baseUrl = scheme + host + pathSuffix;
    
	static public String campaignUrl = baseUrl + apiVersion + "/campaign";
    static public String marqueeUrl = campaignUrl + "/marquee";
    static public String allCampaignsUrl = campaignUrl + "/all";
    static public String exploreUrl = allCampaignsUrl + "/explore";
    static public String rateUrl = campaignUrl + "/rate";
    static public String enclosureAllUrl = campaignUrl + "/enclosure/all";
    static public String selfAllUrl = campaignUrl + "/self/all";
    static public String reportUrl = campaignUrl + "/report";
    static public String reportAdminUrl = reportUrl + "/admin";
    static public String commentUrl = campaignUrl + "/comment";
    static public String commentReportUrl = commentUrl + "/report";
    static public String commentReportAdminUrl = commentReportUrl + "/admin";
    
    static public String userUrl = baseUrl + apiVersion + "/user";
    static public String userNameUrl = userUrl + "/name";
    static public String userNotificationUrl = userUrl + "/notification";
    static public String userActivityUrl = userUrl + "/activity";

    static public String imageUrl = baseUrl + apiVersion + "/image";

    static public String registerUrl =  baseUrl + apiVersion + "/register";
    static public String verifyUrl = baseUrl + apiVersion + "/verify";
    static public String credsUrl = verifyUrl + "/creds";

    static public String areaUrl =  baseUrl + apiVersion + "/area";
    static public String subscribeUrl = areaUrl + "/subscribe";
    static public String unsubscribeUrl = areaUrl + "/unsubscribe";
    static public String enlistAllUrl = areaUrl + "/enlist/all";
    
    static public String pushTokenUrl = userUrl + "/push_token";
    static public String referrerUrl = userUrl + "/referrer";

    /**
     * Equals verifyUrl + "/action" only while verifyPath stays "/verify".
     */
    static public String actionUrl =  baseUrl + apiVersion + verifyPath + "/action";
    
    static public enum PendingAction {PROFILE_NOT_COMPLETE, REFRESH_PUSH_TOKEN};
    
    /**
     * Plain ints, read by callers. Nothing in this class uses them.
     */
    static public int pageSize = 25;
    static public int batchSize = 10;
}
