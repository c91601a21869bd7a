/*
 * Class with no fields, methods or behaviour of its own.
 */
package app.init;

public final class EmptyHolder {
}
