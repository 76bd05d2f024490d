/*
 * Two privacy levels; lowercase string forms are held in ObsalioMobileConstants.
 */
package com.obsalio.mobile.util;

public enum ObsalioPrivacy {
	PUBLIC, PRIVATE
}
