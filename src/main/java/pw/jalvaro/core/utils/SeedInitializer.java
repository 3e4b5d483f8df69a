/*
 * Supplies the starting value for the sequence named by subPath.
 */
package pw.jalvaro.core.utils;

public interface SeedInitializer {
    long getSeed(String subPath);
}
