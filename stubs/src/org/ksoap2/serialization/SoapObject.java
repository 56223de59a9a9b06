/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject, which no registry reachable
 * here serves. An XML element with named properties in order: text values (String) or nested
 * SoapObjects. Only the members the app's soap classes call.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        return addProperty(soapObject.name, soapObject);
    }

    public boolean hasProperty(String name) {
        return names.contains(name);
    }

    /** The first property of that name; a missing one throws, as the callers check hasProperty. */
    public Object getProperty(String name) {
        int index = names.indexOf(name);
        if (index < 0)
            throw new RuntimeException("illegal property: " + name);
        return values.get(index);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public int getPropertyCount() {
        return values.size();
    }

    /** An element that came without children or text reads as an empty value. */
    @Override
    public String toString() {
        return values.isEmpty() ? "" : name + values;
    }
}
