/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.telmelor.restowner;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.telmelor.restowner.permission.C2D_MESSAGE";
   }
}
