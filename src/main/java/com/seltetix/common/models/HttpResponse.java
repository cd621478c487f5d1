/*
 * Holds an HTTP status code and the response body text, which HttpClientTest reads after each
 * HttpClient call.
 */
package com.seltetix.common.models;

public class HttpResponse {

	private int status;

	private String response_string;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getResponse_string() {
		return response_string;
	}

	public void setResponse_string(String response_string) {
		this.response_string = response_string;
	}
}
