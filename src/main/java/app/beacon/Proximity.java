/*
 * Proximity levels used as keys of path-loss threshold tables.
 */
package app.beacon;

public enum Proximity {
    Unknown,
    Touch,
    Immediate,
    Near,
    Far;
}
