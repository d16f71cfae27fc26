/*
 * Stand-in for the ksoap2 SOAP client library (no registry serves it): only the members the
 * app's WebserviceServer calls. The envelope holds the header elements and the request body.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Element[] headerOut;
    public Object bodyOut;
    public Object bodyIn;

    /**
     * The version is dropped here. ksoap2 keeps it and chooses the envelope's namespaces by it.
     */
    public SoapEnvelope(int version) {
    }
}
