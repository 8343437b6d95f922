package app.resources;

// Android resource identifier.
public final class ResourceIds {
    public static final int resourceId = 0x7f0a00cf;
}
