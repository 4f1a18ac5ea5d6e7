/*
 * Holds the four OAuth strings, consumer key and secret plus token and token secret, that the
 * signers read for the signing key and oauth_* parameters.
 */
package com.ralnevan.android.util;

public final class OAuthCredentials {
	/**
	 * Every field starts as an empty string, so unset values read as "" rather than null.
	 */
	private String consumerKey = "";
	private String consumerSecret = "";
	private String token = "";
	private String tokenSecret = "";


	public final String getConsumerKey(){
		return consumerKey;
	}
	public final void setConsumerKey(String consumerKey){
		this.consumerKey = consumerKey;
	}
	public final String getConsumerSecret(){
		return consumerSecret;
	}
	public final void setConsumerSecret(String consumerSecret){
		this.consumerSecret = consumerSecret;
	}
	public final String getToken(){
		return token;
	}
	public final void setToken(String token){
		this.token = token;
	}
	public final String getTokenSecret(){
		return tokenSecret;
	}
	public final void setTokenSecret(String tokenSecret){
		this.tokenSecret = tokenSecret;
	}
}
