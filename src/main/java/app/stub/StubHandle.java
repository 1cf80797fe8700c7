package app.stub;

/**
 * Handle type of a sprite effect's image slot; the slot is only ever cleared.
 */
public final class StubHandle {
}
