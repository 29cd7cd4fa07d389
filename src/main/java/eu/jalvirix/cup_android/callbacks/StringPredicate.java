/*
 * Single-method test that decides whether a given string is accepted.
 */
package eu.jalvirix.cup_android.callbacks;

public interface StringPredicate {
    boolean accepts(String value);

}
