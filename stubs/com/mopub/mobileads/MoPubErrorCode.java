// Stand-in for the MoPub SDK: its load error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL, NETWORK_TIMEOUT, INTERNAL_ERROR
}
