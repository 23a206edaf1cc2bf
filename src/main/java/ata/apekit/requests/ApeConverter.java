/*
 * Converts Retrofit HTTP bodies to and from JSON using an injected Gson instance. fromBody decodes
 * the response stream in the charset named by its MIME type, parses it into a JSON object tree and
 * maps that tree onto the requested type. toBody serializes an object to UTF-8 bytes and wraps
 * them in a fixed-length JSON output. I/O and parse failures are logged and rethrown as
 * ConversionException.
 */
package ata.apekit.requests;

import ata.apekit.util.ApeLog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import javax.inject.Inject;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class ApeConverter implements Converter {
    public final static String TAG = ApeConverter.class.getCanonicalName();
    private final Gson mGson;

    @Inject public ApeConverter(Gson gson) {
        mGson = gson;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // UTF-8 is kept only when the body reports no MIME type at all; otherwise the charset
        // comes from a value such as "application/json; charset=ISO-8859-1".
        String charset = "UTF-8";
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType());
        }
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(body.in(), charset);
            JsonParser parser = new JsonParser();
            // The body's top level must be a JSON object; Gson then maps that tree onto the target
            // type.
            JsonObject obj = parser.parse(isr).getAsJsonObject();
            return mGson.fromJson(obj, type);
        } catch (IOException e) {
            ApeLog.logException(e);
            throw new ConversionException(e);
        } catch (JsonParseException e) {
            ApeLog.logException(e);
            throw new ConversionException(e);
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ignored) {}
            }
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            return new JsonTypedOutput(mGson.toJson(object).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ApeLog.logException(e);
            // Every Java platform must support UTF-8, so this branch is treated as unreachable.
            throw new AssertionError(e);
        }
    }

    /**
     * Holds bytes that are already encoded, so length() can give the exact content length before
     * writeTo streams them.
     */
    private static class JsonTypedOutput implements TypedOutput {
        private final byte[] jsonBytes;

        private JsonTypedOutput(byte[] jsonBytes) {
            this.jsonBytes = jsonBytes;
        }

        @Override public String fileName() {
            return null;
        }

        @Override public String mimeType() {
            return "application/json; charset=UTF-8";
        }

        @Override public long length() {
            return jsonBytes.length;
        }

        @Override public void writeTo(OutputStream out) throws IOException {
            out.write(jsonBytes);
        }
    }
}
