/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE, which no registry reachable
 * here serves. POSTs the envelope to the URL with the SOAPAction header and parses the reply; an
 * HTTP error or a SOAP Fault throws.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;
    private final int timeout;
    /** Set by the callers; this stand-in keeps no request or response dumps. */
    public boolean debug;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Unlike ksoap2-android, which also sends a User-Agent header, asks for a gzip reply and
        // unzips one, this stub sends only the content type and the SOAPAction header and reads
        // the reply as plain XML.
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        Document document;
        try (InputStream reply = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(reply);
        } catch (Exception exception) {
            throw new IOException("HTTP request failed, HTTP status: " + status, exception);
        } finally {
            connection.disconnect();
        }
        NodeList bodies = document.getElementsByTagNameNS(SoapEnvelope.ENV, "Body");
        if (bodies.getLength() == 0)
            throw new IOException("HTTP status " + status + ": the reply is not a SOAP envelope");
        envelope.parseBody((org.w3c.dom.Element) bodies.item(0));
        if (status != 200)
            throw new IOException("HTTP request failed, HTTP status: " + status);
    }
}
