/*
 * Performs one blocking SOAP 1.1 request inside the constructor. It builds the envelope from the
 * operation name and the parameter pairs, posts it to address, and pulls either the text of the
 * operation's Result element or the faultstring out of the reply. Every failure path goes through
 * fail, so after construction either response or hasError with errorMessage is meaningful, never
 * both. No connection is held afterwards.
 */
package com.garladex.rewardclub.components;

import android.util.Pair;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * One synchronous SOAP 1.1 call to the club's server. The constructor posts the request; then
 * response holds the operation's JSON text, or hasError is set with a non-empty errorMessage.
 * Callers run it on a background thread.
 */
public class SoapCall {
    /** The server's address. It defaults to this machine; a run or a test may point it elsewhere. */
    public static String address = "http://localhost:8080/ClubService";
    public static final String NAMESPACE = "http://rewardclub.garladex.com/";

    /**
     * Set only by fail, which also clears response.
     */
    public boolean hasError;
    /**
     * Starts empty, and fail never leaves it empty.
     */
    public String errorMessage = "";
    public String response;

    /**
     * Sends each pair as a parameter named first with the value second.toString(); a null value
     * goes out empty.
     */
    public SoapCall(String operation, List<? extends Pair> params) {
        try {
            StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                    .append('<').append(operation).append(" xmlns=\"").append(NAMESPACE).append("\">");
            if (params != null) {
                for (Pair param : params) {
                    // String.valueOf turns a null name into "null", so the element still opens and
                    // closes.
                    String name = String.valueOf(param.first);
                    body.append('<').append(name).append('>')
                            .append(escape(param.second == null ? "" : param.second.toString()))
                            .append("</").append(name).append('>');
                }
            }
            body.append("</").append(operation).append("></soap:Body></soap:Envelope>");

            // address is read at call time, so changing it affects only the calls made afterwards.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 routes on this quoted header, which is NAMESPACE followed directly by the
            // operation name.
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + operation + "\"");
            try {
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                // Codes of 400 and up, such as a 500 carrying a SOAP fault, are read from the
                // error stream so that the faultstring can still be found.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                // getErrorStream can return null when the server sent no body.
                if (in == null) {
                    fail("HTTP " + code);
                } else {
                    // The result element is named after the operation, so saveRedeem, for example,
                    // is looked up as saveRedeemResult.
                    read(operation + "Result", in, code);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            fail(exception.toString());
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8, then scans the start tags in
     * document order. Whichever of the result element or faultstring comes first decides the
     * outcome.
     */
    private void read(String resultName, InputStream in, int code) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns the local name, so a prefixed tag still matches by
        // its local part.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(bytes.toString("UTF-8")));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(resultName)) {
                // nextText accepts text only. A result holding child elements throws, and the
                // constructor's catch then turns that into fail.
                response = parser.nextText();
                return;
            }
            if (parser.getName().equals("faultstring")) {
                fail(parser.nextText());
                return;
            }
        }
        // Reached when neither element appears, for example when the reply is an HTML error page.
        fail("HTTP " + code + ": no " + resultName + " in the reply");
    }

    private void fail(String message) {
        hasError = true;
        // Replaces a null or empty message so that callers can always show errorMessage.
        errorMessage = message == null || message.length() == 0 ? "SOAP call failed" : message;
        // Clears any response already read, so a failure never leaves a response that looks valid.
        response = null;
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added after it are not escaped twice.
        // Quotes are left alone because only element text is written.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
