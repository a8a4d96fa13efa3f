/*
 * Contract that Platform.findResource calls to fetch resource bytes by name.
 */
package com.tordetix.mango;

public interface ResResolver {
	public byte[] resolve(String name);
}
