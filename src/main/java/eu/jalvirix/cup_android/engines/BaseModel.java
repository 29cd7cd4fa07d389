/*
 * Empty abstract base type with no members; InfoViewModel extends it.
 */
package eu.jalvirix.cup_android.engines;

public abstract class BaseModel {
}
