package app.stub;

/**
 * Base type of the platforms in this package; DefaultPlatform is the only one and adds nothing.
 */
public abstract class PlatformBase {
}
