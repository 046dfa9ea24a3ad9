/*
 * Holds the fixed table of chip denominations, from 1 up to 5000.
 */
package app.value;

/**
 * Chip values, ascending.
 */
public final class CoinValues {
    public static final int[] amounts = { 1, 5, 10, 25, 50, 100, 250, 500, 1000, 5000 };
}
