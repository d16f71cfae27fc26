/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request as a SOAP 1.0 envelope
 * and reads the reply's body into bodyIn, one property for each returned value.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first value the reply returned. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        // Only the first value comes back, even when the reply has several. ksoap2 returns them
        // all in a Vector and throws a fault as SoapFault.
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element element : headerOut) {
                element.write(writer);
            }
        }
        writer.endTag(ENV, "Header");
        writer.startTag(ENV, "Body");
        SoapObject request = (SoapObject) bodyOut;
        writer.startTag(request.getNamespace(), request.getName());
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String property = dotNet ? request.getNamespace() : "";
            writer.startTag(property, request.getPropertyName(i));
            Object value = request.getProperty(i);
            if (value != null) {
                writer.text(value.toString());
            }
            writer.endTag(property, request.getPropertyName(i));
        }
        writer.endTag(request.getNamespace(), request.getName());
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    public void parse(KXmlParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            parser.skipSubTree();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        SoapObject response = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            // Each value is kept as a plain String, where ksoap2 gives a SoapPrimitive.
            response.addProperty(name, parser.nextText());
        }
        bodyIn = response;
    }
}
