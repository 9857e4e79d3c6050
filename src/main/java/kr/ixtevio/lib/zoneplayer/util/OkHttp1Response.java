package kr.ixtevio.lib.zoneplayer.util;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.Serializable;

/**
 * Holds a status code, the whole body as bytes and the headers of a legacy OkHttp response, read
 * once at construction.
 */
public class OkHttp1Response implements Serializable {
	
	public static final int BYTES_BUFFER_INITIAL_SIZE = 32 * 1024;//-----> 32 * 1024 byte
	public static final int READ_BUFFER_SIZE = 8 * 1024; //-----> 8 * 1024 byte
	public static final int FILE_BUFFER_SIZE = 8 * 1024; //-----> 8 * 1024 byte
	
	/**
	 * Stays -1 only when the constructor got a null response.
	 */
	private int httpStatusCode = -1;
	private byte[] httpResponseBody = null;
	// not serializable: they are left out when the object is serialized
	private transient Headers headers =  null;
	private transient Response response = null;

	public OkHttp1Response(Response response) {
		if (response != null) {
			this.response = response;
			httpStatusCode = response.code();
			ResponseBody responseBody = response.body();
		
			if (responseBody != null) {
				try {
					// Reading the whole body consumes it, so callers must use this array, not the
					// wrapped response's body; on IOException it stays null.
					httpResponseBody = responseBody.bytes();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Headers are kept only when a body exists, so they may be null even for a
				// non-null response.
				headers = response.headers();
			}
		} else
			Lib.log("response is null");
	}

	/**
	 * @return the httpStatusCode
	 */
	public int getHttpStatusCode() {
		return httpStatusCode;
	}
	
	/**
	 * @return the httpResponseBody
	 */
	public byte[] getHttpResponseBody() {
		return httpResponseBody;
	}
	
	/**
	 * @return the headers
	 */
	public Headers getHeaders() {
		return headers;
	}
	
	public Response getResponse() {
		return response;
	}
}
