/*
 * Declares an empty final class that other classes cannot extend.
 */
package managers.cast.stream;

public final class SessionStreamBackport {
}
