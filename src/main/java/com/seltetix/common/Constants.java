/*
 * Holds the shared status code reported when a request fails locally.
 */
package com.seltetix.common;

public class Constants {
	public static final int INTERNAL_ERROR = 500;
}
