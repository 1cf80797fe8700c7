package app.core.render;

/**
 * Type of GameSurfaceController's render state slot, which it leaves unset.
 */
public final class RenderState {
}
