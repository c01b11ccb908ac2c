package com.vellavan.solutiongroupcomunication916897.Other;

/**
 * One map marker: a KML Placemark's name, description and Point.
 */
public class MarkerData {
	public String name;
	public String description;
	public double latitude;
	public double longitude;
}
