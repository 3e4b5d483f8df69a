/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package pw.jalvaro.core.utils;

class HexLongType {
}
