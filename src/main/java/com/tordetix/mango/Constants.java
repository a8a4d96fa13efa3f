/*
 * Declares an empty final class Constants.
 */
package com.tordetix.mango;

public final class Constants {
}
