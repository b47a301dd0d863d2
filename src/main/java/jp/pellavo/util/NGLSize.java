/*
 * A mutable width and height pair; NGLRect holds one as its size.
 */
package jp.pellavo.util;

public class NGLSize {

	public int width;
	public int height;

	public NGLSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
