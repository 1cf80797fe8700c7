/*
 * Adds nothing to the no-op connection, and HTTP connections extend it.
 */
package app.net;

public class BaseConnection extends AbstractConnection {
}
