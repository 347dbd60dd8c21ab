/*
 * Declares an empty class with no fields or methods; it is not final.
 */
package velverix.model;

public class UserInput {
}
