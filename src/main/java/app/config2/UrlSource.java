/*
 * Marker interface with no members, so it imposes nothing on implementers.
 */
package app.config2;

public interface UrlSource {
}
