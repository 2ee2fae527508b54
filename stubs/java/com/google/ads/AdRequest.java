// Stand-in for the AdMob library's ad request: it carries nothing.
package com.google.ads;

public class AdRequest {
}
