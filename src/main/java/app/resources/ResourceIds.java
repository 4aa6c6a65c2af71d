package app.resources;

/**
 * Compile-time constant, so callers inline the value and must be recompiled when it changes.
 */
public final class ResourceIds {

    // Raw Android resource id.
    public static final int resourceId = 2131492992;
}
