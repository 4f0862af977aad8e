/*
 * Declares an empty public class with no members or behavior.
 */
package com.dalrimex.diagnostics;

public class PlaceholderHolder {
}
