/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.selvira.busrush2;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.selvira.busrush2.permission.C2D_MESSAGE";
    } ;
}
