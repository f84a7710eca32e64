// Stand-in for the old ad SDK's AdRequest (ad services are not rebuilt here): a request that
// carries nothing.
package com.google.ads;

public class AdRequest {
}
