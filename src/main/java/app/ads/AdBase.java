/*
 * Empty abstract base type with no members, marked deprecated.
 */
package app.ads;

@Deprecated
public abstract class AdBase {
}
