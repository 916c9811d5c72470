/*
 * Marker of the card-match plugins; they use none of its members.
 */
package kd.wtc.wtpm.constants.sign;

public interface CardMatchConstants {
}
