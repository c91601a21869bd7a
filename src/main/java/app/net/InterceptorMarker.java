/*
 * Empty marker type, fetched through Injection by ServiceLookupFunction.
 */
package app.net;

public interface InterceptorMarker {
}
