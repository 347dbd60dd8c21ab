/*
 * Declares an empty final class with no fields or methods.
 */
package velverix.model;

public final class DefaultInitData {
}
