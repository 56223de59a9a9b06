/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope, which no registry reachable here serves.
 * Holds only what the app's soap classes use: the SOAP 1.1 version constant and the envelope's
 * namespace; SOAP 1.1 is the only version written.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
