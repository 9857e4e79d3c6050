package kr.ixtevio.lib.zoneplayer.util;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.Headers;

/**
 * Holds a status code, body bytes and okhttp3 headers from either OkHttp API or from given values.
 */
public class OkHttpResponse implements Serializable {

	public static final int BYTES_BUFFER_INITIAL_SIZE = 32 * 1024;//-----> 32 * 1024 byte
	public static final int READ_BUFFER_SIZE = 8 * 1024; //-----> 8 * 1024 byte
	public static final int FILE_BUFFER_SIZE = 8 * 1024; //-----> 8 * 1024 byte
	
	private int httpStatusCode = -1;
	private byte[] httpResponseBody = null;
	// not serializable: left out when the object is serialized
	private transient Headers headers =  null;

	/**
	 * The legacy response's headers are of another type than the okhttp3 field, so headers stays
	 * null here.
	 */
	public OkHttpResponse(Response response) {
		if (response != null) {
			httpStatusCode = response.code();
			ResponseBody responseBody = response.body();
		
			if (responseBody != null) {
				try {
					// On IOException the body stays null while the status code is still set.
					httpResponseBody = responseBody.bytes();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else
			Lib.log("response is null");
	}

	public OkHttpResponse(okhttp3.Response response) {
		if (response != null) {
			httpStatusCode = response.code();
			okhttp3.ResponseBody responseBody = response.body();
			
			if (responseBody != null) {
				try {
					httpResponseBody = responseBody.bytes();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// As in the legacy path, headers are copied only when a body is present.
				headers = response.headers();
			}
		} else
			Lib.log("response is null");
	}


	/**
	 * Stores the given values as they are, including nulls.
	 */
	public OkHttpResponse(int httpStatusCode, byte[] httpResponseBody, Headers headers) {
		this.httpStatusCode     = httpStatusCode;
		this.httpResponseBody   = httpResponseBody;
		this.headers            = headers;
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
}
