/*
 * Parses an XML string with SAX as soon as the object is built, sending the parse events to a
 * KmlHandler made with the given activity. The marker data it collects is then read through
 * getMarkerData. Any failure during setup or parsing is logged and not rethrown.
 */
package com.vellavan.solutiongroupcomunication916897.Other;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class SaxXmlParser {

    private static final String LOG_TAG = "SaxXmlParser";
    private KmlHandler handler;

    public SaxXmlParser(String xmlToParse, Activity activity){

        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from the parsed document
            disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
            disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");

            handler = new KmlHandler(activity);
            xr.setContentHandler(handler);

            InputSource is = new InputSource(new StringReader(xmlToParse));
            xr.parse(is);
        }catch (Exception e){
            Log.e(LOG_TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A parser that does not recognize or support a feature throws here; the warning is logged and
     * parsing goes on with that parser's default setting.
     */
    private static void disableFeature(XMLReader xr, String feature){
        try{
            xr.setFeature(feature, false);
        }catch (SAXNotRecognizedException | SAXNotSupportedException e){
            Log.w(LOG_TAG, e.toString());
        }
    }

    /**
     * Returns what the handler gathered during the constructor's parse; nothing is parsed again.
     */
    public MarkerData[] getMarkerData(){
        return handler.getMarkerData();
    }
}
