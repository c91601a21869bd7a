/*
 * Loading the class creates one instance in its static initializer.
 */
package app.init;

public final class AppBootstrap {
    static {
        new AppBootstrap();
    }
}
