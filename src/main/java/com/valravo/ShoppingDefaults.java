/*
 * Has no members; the private constructor keeps it from being instantiated.
 */
package com.valravo;

public final class ShoppingDefaults {
    private ShoppingDefaults() { }
}
