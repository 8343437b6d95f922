/*
 * Builds an OpenHelper from the four values held in the configuration it receives.
 */
package app.sqlite;

/**
 * Supply DB Helper to caller.
 */
public final class OpenHelperFactory implements t0.c_2.c_3 {
    @Override
    public t0.c_2 a(t0.c_2.b_2 configuration) {
        return new OpenHelper(configuration.a, configuration.b, configuration.c, configuration.d);
    }
}
