// Stand-in for the ad SDK's AdRequest: only the no-argument constructor that MainActivity calls.
// It carries nothing; no ad is requested from anywhere.
package com.google.ads;

public class AdRequest {
    public AdRequest() {
    }
}
