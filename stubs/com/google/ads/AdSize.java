// Stand-in for the old ad SDK's AdSize (ad services are not rebuilt here): only the size that
// the app asks for.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
