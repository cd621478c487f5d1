/*
 * Static helpers that send one HTTP GET or POST through Apache HttpClient, or a form POST through
 * Spring RestTemplate, and turn the result into an HttpResponse carrying the status and, on 200,
 * the body text. Each call builds its own client with a retry strategy and closes it before
 * returning. That strategy resends at once while the status is in the caller's retry set and the
 * attempt count stays below retryCount. The overloads without retry arguments pass an empty set
 * and zero, so they never retry. Apache-based failures come back as status 500; the form helper
 * rethrows instead.
 */
package com.seltetix.transport;

import com.seltetix.common.Constants;
import com.seltetix.common.models.HttpResponse;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class HttpClient {	
	
	private static final Logger logger = LoggerFactory.getLogger(HttpClient.class);

	/**
	 * headers must not be null: it is read outside the try, so a null map throws
	 * NullPointerException to the caller, whereas sendPOST checks it inside the try and returns
	 * status 500.
	 */
	public static HttpResponse sendGET(String url, HashMap<String,String> headers,int retryCount,HashSet<Integer> retryCodes) throws IOException{	
		
		HttpResponse response = new HttpResponse();
		
		CloseableHttpClient httpClient = HttpClients.custom().setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {

			@Override
			public boolean retryRequest(org.apache.http.HttpResponse response, int executionCount, HttpContext context) {
				boolean retry = false;
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				// executionCount is 1 for the first response, so retryCount 3 with 503 in
				// retryCodes allows at most three requests (retry after counts 1 and 2, stop at
				// 3); retryCount 0 or 1 never retries.
				if(retryCodes.contains(statusCode) && executionCount < retryCount)
					retry = true;
				else
					retry = false;
					
				return retry;
			}

			@Override
			public long getRetryInterval() {
				
				// Zero interval sends each retry immediately, with no back-off.
				return 0;
			}
		}).build();
		
		HttpGet httpGet = new HttpGet(url);
		
		if(!headers.isEmpty()) {
    		
    		for(Map.Entry<String, String> entry:headers.entrySet()) {
    			
    			httpGet.addHeader(entry.getKey(),entry.getValue());
    		}
    		
    	}

		try {
			CloseableHttpResponse httpResponse = httpClient.execute(httpGet);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			// Only exactly 200 counts as success; 201, 204 or any other status is logged and
			// recorded with no body read, so response_string is not set here.
			if(statusCode != 200) {
				logger.error("Error in http GET call. Error code is: " +statusCode+" Status line: "+ httpResponse.getStatusLine());
				response.setStatus(statusCode);
			}
			
			else {
				response.setStatus(statusCode);
				response.setResponse_string(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
				}

		} catch (IOException e) {
			// Status 500 here is the local Constants value, not a server reply, so callers see a
			// transport failure and a real 500 the same way.
			logger.error("Fatal transport error: "+e.getMessage());
			logger.error("Exception:",e);
			response.setStatus(Constants.INTERNAL_ERROR);
			return response;
			
		} catch (Exception e) {
			logger.error("Fatal error: sendGET; URL is: "+url);
			logger.error("Exception:",e);
			response.setStatus(Constants.INTERNAL_ERROR);
			return response;
			
		}	finally {
			// Closing in finally releases the client on every path, including the early returns in
			// the catch blocks; an IOException from close itself is the only IOException that
			// escapes this method.
			httpClient.close();
		}

		return response;

	}
	
	/**
	 * Since the inner call already turns request failures into status 500, this catch only sees an
	 * IOException from closing the client.
	 */
	public static HttpResponse sendGET(String url, HashMap<String,String> headers) throws IOException{	

		HashSet<Integer> retryCodes = new HashSet<Integer>();
		
		HttpResponse response = new HttpResponse();
		
		try {
			
			response = sendGET(url, headers,0,retryCodes);
		
		}catch(IOException e) {
			logger.error("Fatal error: sendGET; URL is: "+url);
			logger.error("Exception:",e);
			throw e;
		}
		return response;

	}

	
	/**
	 * A null headers map or null body fails inside the try and is reported as status 500 rather
	 * than thrown.
	 */
	public static HttpResponse sendPOST(String url, HashMap<String,String> headers,String body,int retryCount,HashSet<Integer> retryCodes) throws IOException{
		
		HttpResponse responseBean = new HttpResponse();
		
		CloseableHttpClient httpClient = HttpClients.custom().setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {

			@Override
			public boolean retryRequest(org.apache.http.HttpResponse response, int executionCount, HttpContext context) {
					
					boolean retry = false;
					
					int statusCode = response.getStatusLine().getStatusCode();
					
					
					if(retryCodes.contains(statusCode) && executionCount < retryCount)
						retry = true;
					else
						retry = false;
			
					return retry;
			}

			@Override
			public long getRetryInterval() {

				return 0;
			}
		}).build();
			
		try {
			
			HttpPost httpPost = new HttpPost(url);
			
			if(!headers.isEmpty()) {
	    		
	    		for(Map.Entry<String, String> entry:headers.entrySet()) {
	    			
	    			httpPost.addHeader(entry.getKey(),entry.getValue());
	    		}	    		
			}

			// StringEntity with only a charset is typed text/plain; charset=UTF-8, and that type
			// is sent only when headers lacks a Content-Type, so a JSON type must come from
			// headers.
			StringEntity params = new StringEntity(body, "UTF-8");
			httpPost.setEntity(params);
			
			CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if(statusCode !=200) {
				logger.error("Error in http POST call. Error code is: "+statusCode);
				logger.error("Error in http POST call. Status line is: "+ httpResponse.getStatusLine());
				responseBean.setStatus(statusCode);
			}
			
			else {
				
				responseBean.setStatus(statusCode);
				// Unlike sendGET, a 200 with no entity is accepted and leaves the body unset.
				if(httpResponse.getEntity() != null) { 
				responseBean.setResponse_string(EntityUtils.toString(httpResponse.getEntity(),"UTF-8"));}
				}
			
		} catch (IOException e) {
			logger.error("Fatal transport error: "+e.getMessage());
			logger.error("Exception:",e);
			responseBean.setStatus(Constants.INTERNAL_ERROR);
			return responseBean;
			
		} catch (Exception e) {
			logger.error("Fatal error: sendPOST; URL is: "+url);
			logger.error("Exception:",e);
			responseBean.setStatus(Constants.INTERNAL_ERROR);
			return responseBean;
		} finally {
			httpClient.close();
		}

			
		return responseBean;
	}

	
	public static HttpResponse sendPOST(String url, HashMap<String,String> headers,String body) throws IOException{

		HashSet<Integer> retryCodes = new HashSet<Integer>();
		
		HttpResponse response = new HttpResponse();
		
		try {
			
			response = sendPOST(url, headers,body,0,retryCodes);
		
		}catch(IOException e) {
			logger.error("Fatal error: sendPOST; URL is: "+url);
			logger.error("Exception:",e);
			throw e;
		}
		return response;
	}
	
	/**
	 * Same request flow, retry rule and status handling as the five-argument sendPOST, but the
	 * client runs on a pooled connection manager whose https scheme uses the socket factory built
	 * below.
	 */
	public static HttpResponse sendPOSTIgnoreServerSSL(String url, HashMap<String,String> headers,String body,int retryCount,HashSet<Integer> retryCodes) throws IOException
	{
		
		HttpResponse responseBean = new HttpResponse();
		SSLContext sslContext 			= null;
		
		try {
			sslContext = new SSLContextBuilder()
				    .loadTrustMaterial(null, new TrustStrategy() {
				            @Override
				            public boolean isTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
				            {
				                return true;
				            }
				    }).build();
			
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e1) {
			e1.printStackTrace();
		}
		  SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
		        sslContext,
		        new HostnameVerifier() {

					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
		     });
		// The pooled manager looks up socket factories in this registry by URL scheme, so its
		// https entry is what applies; HttpClientBuilder ignores setSSLSocketFactory once a
		// connection manager is supplied.
		Registry<ConnectionSocketFactory> registry = 
    	        RegistryBuilder.<ConnectionSocketFactory>create()
    	            .register("http", new PlainConnectionSocketFactory())
    	            .register("https", sslsf)
    	            .build();

		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
		// The 2000-connection cap applies to a pool that lives only for this call, since closing
		// the client also shuts down its manager.
		cm.setMaxTotal(2000);

		CloseableHttpClient httpClient = HttpClients.custom()
				.setSSLSocketFactory(sslsf).setConnectionManager(cm)
				.setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {

			@Override
			public boolean retryRequest(org.apache.http.HttpResponse response, int executionCount, HttpContext context) {
				return retryCodes.contains(response.getStatusLine().getStatusCode()) && executionCount < retryCount;
			}

			@Override
			public long getRetryInterval() {
				return 0;
			}
		}).build();			
		try {
			
			HttpPost httpPost = new HttpPost(url);
			
			if(!headers.isEmpty()) {
	    		
	    		for(Map.Entry<String, String> entry:headers.entrySet()) {
	    			
	    			httpPost.addHeader(entry.getKey(),entry.getValue());					
	    		}	    		
			}

			StringEntity params = new StringEntity(body, "UTF-8");
			httpPost.setEntity(params);
			
			CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if(statusCode !=200) {
				logger.error("Error in http POST call. Error code is: "+statusCode);
				logger.error("Error in http POST call. Status line is: "+ httpResponse.getStatusLine());
				responseBean.setStatus(statusCode);
			}
			
			else {
				
				responseBean.setStatus(statusCode);
				if(httpResponse.getEntity() != null) { 
				responseBean.setResponse_string(EntityUtils.toString(httpResponse.getEntity(),"UTF-8"));}
				}
			
		} catch (IOException e) {
			logger.error("Fatal transport error: "+e.getMessage());
			logger.error("Exception:",e);
			responseBean.setStatus(Constants.INTERNAL_ERROR);
			return responseBean;
			
		} catch (Exception e) {
			logger.error("Fatal error: sendPOST; URL is: "+url);
			logger.error("Exception:",e);
			responseBean.setStatus(Constants.INTERNAL_ERROR);
			return responseBean;
		} finally {
			httpClient.close();
		}

			
		return responseBean;
		
	}
	
	/**
	 * From headersMap only the keys Content-Type and Authorization are used, case-insensitively;
	 * the Content-Type value itself is ignored and form-urlencoded is always set, and every other
	 * header is dropped.
	 */
	public static Object sendFormURLEncodedRequest(String url, MultiValueMap<String, String> map,HashMap<String,String> headersMap) throws IOException {
		
		RestTemplate restTemplate = new RestTemplate();
		HttpHeaders headers = new HttpHeaders();
		
		if(!headersMap.isEmpty()) {
    		
    		for(Map.Entry<String, String> entry:headersMap.entrySet()) {
    			if(entry.getKey().equalsIgnoreCase("Content-Type"))
    				headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    			
    			if(entry.getKey().equalsIgnoreCase("Authorization"))
    				headers.set("Authorization", entry.getValue());		
    		}			
		}
		
		// The MultiValueMap becomes the form body, so a key with several values is sent as
		// repeated name=value pairs.
		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
		ResponseEntity<Object> rawResp = null;
		
		try {
			 // RestTemplate's default error handler throws on 4xx and 5xx, so the non-200 branch
			 // only logs other statuses such as 201 or 3xx; Object.class lets the matching message
			 // converter choose the body type.
			 rawResp = restTemplate.postForEntity(url, request, Object.class);
			 int statusCode = rawResp.getStatusCode().value();
			 if(statusCode !=200) {
					logger.error("Error code for form data request is: "+statusCode);
					logger.error("Msg for form data request is: "+ String.valueOf(rawResp.getBody()));
			 }
			 
			} catch (Exception e) {
				logger.error("Fatal error: sendPOST; URL is: "+url);
				logger.error("Exception:",e);
				System.out.println(e.getMessage());
				e.printStackTrace();
			// Rethrowing means the return below is reached only after postForEntity succeeded, so
			// rawResp is set there.
			throw e;
			}
		return rawResp.getBody();
		
	}

}
