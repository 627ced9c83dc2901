/*
 * Plain holder for raw image bytes and their width and height.
 */
package com.StarMicronics.jasura;

class SimpleImageStructure {
	public byte[] imageData = null;
	public int width, height;
}
