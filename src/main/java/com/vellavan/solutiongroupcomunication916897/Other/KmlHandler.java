/*
 * A SAX handler that builds MarkerData for each Placemark as the parser walks a KML document.
 * Element text is buffered between tags, and each closing tag inside an open Placemark stores that
 * text into the current marker. The marker joins the list when its Placemark closes, and
 * getMarkerData is read after parsing.
 */
package com.vellavan.solutiongroupcomunication916897.Other;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects each Placemark's name, description and Point coordinates ("longitude,latitude[,altitude]").
 */
public class KmlHandler extends DefaultHandler {
	private final List<MarkerData> markers = new ArrayList<MarkerData>();
	private final StringBuilder text = new StringBuilder();
	private MarkerData marker;
	private boolean inPoint;

	public KmlHandler(Activity activity) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing at each start tag means a closing tag sees only the text since the most recent
		// start tag.
		text.setLength(0);
		if (qName.equals("Placemark")) {
			marker = new MarkerData();
		} else if (qName.equals("Point")) {
			inPoint = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Tags outside any Placemark, such as the document's own name, are ignored.
		if (marker == null) {
			return;
		}
		String value = text.toString().trim();
		if (qName.equals("name")) {
			marker.name = value;
		} else if (qName.equals("description")) {
			marker.description = value;
		} else if (qName.equals("coordinates") && inPoint) {
			String[] coordinates = value.split(",");
			marker.longitude = Double.parseDouble(coordinates[0].trim());
			marker.latitude = Double.parseDouble(coordinates[1].trim());
		} else if (qName.equals("Point")) {
			inPoint = false;
		} else if (qName.equals("Placemark")) {
			markers.add(marker);
			marker = null;
		}
	}

	public MarkerData[] getMarkerData() {
		return markers.toArray(new MarkerData[markers.size()]);
	}
}
