/*
 * Reports whether an integer code equals one of two values, 7 or 8.
 */
package app.connection2;

public final class FlagChecker {

    public static final FlagChecker INSTANCE = new FlagChecker();

    private FlagChecker() {
    }

    public static boolean isSpecialCode(int code) {
        return code == 7 || code == 8;
    }
}
