/*
 * Supplies the coordinates returned by Platform.getRoleX and getRoleY.
 */
package com.tordetix.mango;

public interface RolePosProvider {
    int getRoleX();
    int getRoleY();
}
