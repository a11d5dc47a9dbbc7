/* Stand-in for the Facebook SDK's LoginBehavior (not served): how a real login would reach Facebook. */
package com.facebook.login;

public enum LoginBehavior {
	SSO_WITH_FALLBACK,
	SSO_ONLY,
	SUPPRESS_SSO
}
