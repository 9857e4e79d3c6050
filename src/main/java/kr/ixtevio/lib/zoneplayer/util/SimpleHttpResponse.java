package kr.ixtevio.lib.zoneplayer.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Status code and body of an HTTP answer; Parcelable so that it can travel in a Message's data.
 */
public class SimpleHttpResponse implements Parcelable {

    private final int httpStatusCode;
    private final byte[] httpResponseBody;

    // HttpUrlUtil passes the response headers too; nothing reads them
    public SimpleHttpResponse(int httpStatusCode, byte[] httpResponseBody, Map<String, List<String>> headers) {
        this.httpStatusCode = httpStatusCode;
        this.httpResponseBody = httpResponseBody;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: status first, then body.
     */
    protected SimpleHttpResponse(Parcel in) {
        httpStatusCode = in.readInt();
        // A null body written by writeByteArray comes back as null here.
        httpResponseBody = in.createByteArray();
    }

    public String getHttpResponseBodyAsString() {
        // The body is always decoded as UTF-8, whatever charset the server declared. A null body
        // gives null.
        return httpResponseBody == null ? null : new String(httpResponseBody, StandardCharsets.UTF_8);
    }

    public static String getMimeType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        // A name with no extension, or one MimeTypeMap does not know, falls back to the generic
        // binary type.
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Reads to the end of the stream into memory. On any exception it logs and returns null. The
     * caller keeps the stream and closes it.
     */
    public static byte[] readBytesFromInputStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(HttpUrlUtil.BYTES_BUFFER_INITIAL_SIZE);
            byte[] buff = new byte[HttpUrlUtil.READ_BUFFER_SIZE];
            int readSize;
            while ((readSize = inputStream.read(buff)) > 0) {
                out.write(buff, 0, readSize);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Lib.log(e.toString());
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(httpStatusCode);
        dest.writeByteArray(httpResponseBody);
    }

    public static final Creator<SimpleHttpResponse> CREATOR = new Creator<SimpleHttpResponse>() {
        @Override
        public SimpleHttpResponse createFromParcel(Parcel in) {
            return new SimpleHttpResponse(in);
        }

        @Override
        public SimpleHttpResponse[] newArray(int size) {
            return new SimpleHttpResponse[size];
        }
    };
}
