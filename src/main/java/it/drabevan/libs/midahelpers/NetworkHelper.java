/*
 * Offers small HTTP helpers. They download a URL to a file, read a URL into a string, and send GET
 * or POST requests through Apache DefaultHttpClient, returning the body as text or bytes. Each
 * request variant comes in two forms: one that cannot be aborted and one that polls a
 * NetworkAbortCallback between reads. Failures are printed and produce null or false instead of
 * being thrown.
 */
package it.drabevan.libs.midahelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkHelper {
	
	/**
	 * GET appends the form data to the query, POST sends it form-urlencoded, POSTJSON sends it as
	 * JSON, and POSTRAW sends it with no content type set.
	 */
	public enum Method{
		GET, POST, POSTJSON, POSTRAW
	}
	
	/**
	 * Polled by the abortable requests. Returning true stops reading, and the request then yields
	 * null.
	 */
	public interface NetworkAbortCallback{
		boolean hasAborted();
	}
	
	/**
	 * Download di una risorsa
	 */
	public static boolean downloadFile(String sourceUrl, String target){
		boolean res = false;
		InputStream in = null;
		OutputStream out = null;

		//Scarica il file
		try { 
			URL url = new URL(sourceUrl);
			URLConnection urlConnection = url.openConnection();
			in = urlConnection.getInputStream();

		    // Any existing file at target is overwritten.
		    out = new FileOutputStream(target);

			//Utilità da org.apache.commons.io.IOUtils
			long count = IOUtils.copyLarge(in, out);

			// A response with an empty body counts as a failure, even if the connection succeeded.
			if (count>0)
				res = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}

		return res;
	}
	
	/**
     * HTTP get request to a string content
     */
	public static String httpsGetRequest(String uri){
    	// Stays null on any failure.
    	String content = null;
    	InputStream in = null;
    	
    	try { 
    	       URL url = new URL(uri);
    	       URLConnection urlConnection = url.openConnection();
    	       in = urlConnection.getInputStream();
    	       // Decodes the body with the platform default charset.
    	       content = IOUtils.toString(in);
    	} catch (Exception e) {
    	   e.printStackTrace();
    	} finally {
    	   IOUtils.closeQuietly(in);
    	}
    	
    	return content;
    }

    /**
     * Execute a non-abortable network request with POST, GET, POSTJSON or POSTRAW methods
     * @return String content
     */
	public static String doStringNetworkRequest(String uri, Method method, 
				String formData){
		
		// Delegates with a callback that never aborts.
		return doStringNetworkRequest(uri, method, formData, new NetworkAbortCallback() {
			@Override
			public boolean hasAborted() {
				return false;
			}
		});
	}

    /**
     * Execute an abortable network request with POST, GET, POSTJSON or POSTRAW methods
     * @return String content, or null on error or abort
     */
	public static String doStringNetworkRequest(String uri, Method method, 
			String formData, NetworkAbortCallback abortCallback){
		
		String result = null;
		
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpUriRequest request = forgeHttpRequest(method, uri, formData);
			        
	        //Controllo di abort
	        if (!abortCallback.hasAborted()){
                HttpResponse response = httpClient.execute(request);

                // Only status 200 reads the body. Any other status leaves the result null.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200 :
                        if (!abortCallback.hasAborted()){
                            InputStream instream = response.getEntity().getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                            StringBuilder total = new StringBuilder();
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    // Content is returned only when fully read
                                    result = total.toString();
                                    break;
                                } else {
                                    // readLine strips line breaks, so the text comes back as the
                                    // lines joined together.
                                    total.append(line);
                                }

                                // Stopping here skips the assignment above, so an aborted read
                                // returns null rather than partial text.
                                if (abortCallback.hasAborted())
                                    break;
                            }
                        }

                        break;
                }
            }
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			// Closes the connection and with it the response stream.
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}

    /**
     * Execute a non-abortable network request with POST, GET, POSTJSON or POSTRAW methods
     * @return byte[] content
     */
	public static byte[] doBinaryNetworksRequest(String uri, Method method, 
			String formData){
		
		return doBinaryNetworksRequest(uri, method, formData, new NetworkAbortCallback() {
			@Override
			public boolean hasAborted() {
				return false;
			}
		});
	}

    /**
     * Execute an abortable network request with POST, GET, POSTJSON or POSTRAW methods
     * @return byte[] content, or null on error or abort
     */
	public static byte[] doBinaryNetworksRequest(String uri, Method method, 
			String formData, NetworkAbortCallback abortCallback){
		
		byte[] result = null;
		
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpUriRequest request = forgeHttpRequest(method, uri, formData);
	        
			// This variant checks for abort only between reads, so the request itself is always
			// sent.
			HttpResponse response = httpClient.execute(request);
		
			switch (response.getStatusLine().getStatusCode()){
				case 200 : {
					InputStream stream = response.getEntity().getContent();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int nRead;
					// Reads 16 KB at a time and keeps the whole body in memory.
					byte[] data = new byte[16384];

					while (true) {
						nRead = stream.read(data, 0, data.length);
						if (nRead == -1) {
							// Content is returned only when fully read
							buffer.flush();
							result = buffer.toByteArray() ;
							break;
						}

						buffer.write(data, 0, nRead);
						
						// An abort after any chunk returns null, even if most of the data has
						// arrived.
						if (abortCallback.hasAborted())
		        			break;
					}
				} break;

				default : { 
					// The status is printed to standard error and the result stays null.
					System.err.append("HTTP error code: "+response.getStatusLine().getStatusCode());
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			// Closes the connection and with it the response stream.
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	private static HttpUriRequest forgeHttpRequest(Method method, 
			String uri, String formData) throws UnsupportedEncodingException{
		HttpUriRequest request = null;

		switch (method) {
			case GET :
				// Always adds "?" and the form data, so "/p" with "a=1" becomes "/p?a=1", and an
				// empty formData leaves a trailing "?".
				request = new HttpGet(uri+"?"+formData);
		        break;

			case POST :
				request = new HttpPost(uri);
		        ((HttpPost)request).setEntity(new StringEntity(formData));
		        ((HttpPost)request).setHeader("Content-type", "application/x-www-form-urlencoded");
                break;

			case POSTJSON :
				request = new HttpPost(uri);
				((HttpPost)request).setEntity(new StringEntity(formData));
                ((HttpPost)request).setHeader("Content-type", "application/json");
                break;

			case POSTRAW :
				request = new HttpPost(uri);
				((HttpPost)request).setEntity(new StringEntity(formData));
                break;

            default :
                break;
		}
		
		return request;
	}
}
