/*
 * Parses a KML string with two placemarks into MarkerData. KML lists longitude, latitude and
 * altitude, so 9.19,45.46,0 becomes latitude 45.46 and longitude 9.19. CDATA comes back as raw
 * markup, spaces around numbers are tolerated, and a document with an unclosed tag yields an empty
 * array instead of an exception.
 */
package com.vellavan.solutiongroupcomunication916897.Other;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaxXmlParserTest {

	@Test
	public void placemarksBecomeMarkersAndMalformedXmlDoesNotThrow() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String kml = "<kml><Document><name>Shops</name>"
				+ "<Placemark><name>Milan</name><description><![CDATA[<b>Duomo</b>]]></description>"
				+ "<Point><coordinates>9.19,45.46,0</coordinates></Point></Placemark>"
				+ "<Placemark><name>Rome</name><description>Colosseo</description>"
				+ "<Point><coordinates> 12.49 , 41.89 </coordinates></Point></Placemark></Document></kml>";
		MarkerData[] markers = new SaxXmlParser(kml, activity).getMarkerData();
		assertEquals(2, markers.length);
		assertEquals("Milan", markers[0].name);
		assertEquals("<b>Duomo</b>", markers[0].description);
		assertEquals(45.46, markers[0].latitude, 1e-9);
		assertEquals(9.19, markers[0].longitude, 1e-9);
		assertEquals("Rome", markers[1].name);
		assertEquals("Colosseo", markers[1].description);
		assertEquals(41.89, markers[1].latitude, 1e-9);
		assertEquals(12.49, markers[1].longitude, 1e-9);

		// The unclosed name tag makes this XML malformed.
		assertEquals(0, new SaxXmlParser("<kml><Placemark><name>x</Placemark>", activity).getMarkerData().length);
	}
}
