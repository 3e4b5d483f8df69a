/*
 * Declares a package-private class with no fields or methods.
 */
package pw.jalvaro.core.utils;

class ClassNameObjectType {
}
