/*
 * Holds an image's original and resized dimensions plus two scale factors, all starting at zero or
 * 1.0; toString prints every field on one line.
 */
package com.calsalin.stufflocator.container;

public class ImageInfo {
	public int orig_width = 0;
	public int orig_height = 0;
	public int new_width = 0;
	public int new_height = 0;
	public float scale = 1.0f;
	public float need_scale = 1.0f;	
	
	@Override
	public String toString() {
		return "origWidth=" + orig_width + " origHeight=" + orig_height + " newWidth=" + new_width + " newHeight=" + new_height + " scale=" + scale + " need scale=" + need_scale;
	}
}
