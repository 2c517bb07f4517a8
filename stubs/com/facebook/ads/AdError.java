// Stand-in for the Audience Network ad SDK, which is not rebuilt here: what this app calls.
package com.facebook.ads;

public class AdError {
}
