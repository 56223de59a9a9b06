/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope, which no
 * registry reachable here serves. Writes the request SoapObject as a SOAP 1.1 envelope and reads
 * the reply's body back into SoapObjects.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Properties are written in their parent's namespace, as .NET-style services expect. */
    public boolean dotNet;
    private Object bodyOut;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the reply's method element: the service's "return" object. */
    public Object getResponse() throws IOException {
        if (bodyIn == null || bodyIn.getPropertyCount() == 0)
            throw new IOException("The reply has no response");
        return bodyIn.getProperty(0);
    }

    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>");
        xml.append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        writeProperties(xml, request);
        xml.append("</n0:").append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private void writeProperties(StringBuilder xml, SoapObject object) {
        String prefix = dotNet ? "n0:" : "";
        for (int i = 0; i < object.names.size(); i++) {
            String tag = prefix + object.names.get(i);
            Object value = object.values.get(i);
            xml.append('<').append(tag).append('>');
            if (value instanceof SoapObject)
                writeProperties(xml, (SoapObject) value);
            else if (value != null)
                xml.append(escape(value.toString()));
            xml.append("</").append(tag).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Takes the reply's Body element; a Fault in it throws with the fault's text. */
    public void parseBody(Element body) throws IOException {
        Element method = firstChild(body);
        if (method == null)
            throw new IOException("The reply's body is empty");
        if ("Fault".equals(method.getLocalName())) {
            Element faultString = firstChild(method);
            while (faultString != null && !"faultstring".equals(faultString.getLocalName()))
                faultString = next(faultString);
            throw new IOException("SOAP Fault: " + (faultString == null ? "" : faultString.getTextContent()));
        }
        bodyIn = (SoapObject) read(method);
    }

    /** An element with child elements, or with nothing in it, is a SoapObject; else its text. */
    private static Object read(Element element) {
        Element child = firstChild(element);
        if (child == null && !element.getTextContent().trim().isEmpty())
            return element.getTextContent();
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = next(child))
            object.addProperty(child.getLocalName(), read(child));
        return object;
    }

    private static Element firstChild(Element element) {
        Node node = element.getFirstChild();
        while (node != null && !(node instanceof Element))
            node = node.getNextSibling();
        return (Element) node;
    }

    private static Element next(Element element) {
        Node node = element.getNextSibling();
        while (node != null && !(node instanceof Element))
            node = node.getNextSibling();
        return (Element) node;
    }
}
