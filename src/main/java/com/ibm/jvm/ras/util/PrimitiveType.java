/*
 * Declares an empty final class with no fields or methods.
 */
package com.ibm.jvm.ras.util;

public final class PrimitiveType {
}
