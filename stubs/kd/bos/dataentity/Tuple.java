// Platform stand-in: a pair of values
package kd.bos.dataentity;

public class Tuple<A, B> {
    public A item1;
    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
