package hk.com.dalnenor.imobility.utils;

/**
 * A mutable box, so a method can change a value its caller holds.
 */
public class ObjectHolder<T> {

    private T value;

    public ObjectHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
