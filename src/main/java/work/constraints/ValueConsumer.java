/*
 * Single-method callback that receives one value of type T.
 */
package work.constraints;

public interface ValueConsumer<T> {

    void accept(T collected);
}
