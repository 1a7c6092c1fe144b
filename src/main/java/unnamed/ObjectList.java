/*
 * Growable array-backed list of objects with a separate element count; it grows by five slots
 * whenever an add or insert finds the array full. Removal either shifts later elements down to
 * keep their order or moves the last element into the hole, and searches compare with equals.
 */
package unnamed;

public final class ObjectList {
    private Object[] items;
    private int size;
    public int selection;

    public ObjectList() {
        this(20);
    }

    public ObjectList(final int capacity) {
        super();
        this.items = new Object[capacity];
    }

    /**
     * Reads the backing array directly, so an index at or past size but within capacity returns
     * null or a leftover reference.
     */
    public Object get(final int index) {
        return this.items[index];
    }

    public void add(final Object o) {
        if (this.size == this.items.length) {
            final Object[] items = new Object[this.items.length + 5];
            System.arraycopy(this.items, 0, items, 0, this.size);
            this.items = items;
        }
        this.items[this.size++] = o;
    }

    public void set(final int index, final Object o) {
        this.items[index] = o;
    }

    public void insert(final int index, final Object o) {
        if (this.size == this.items.length) {
            final Object[] items = new Object[this.items.length + 5];
            // When the array grows, elements are copied around the gap at index in one pass.
            System.arraycopy(this.items, 0, items, 0, index);
            // Example: with size 3 and index 1, elements 1 and 2 move to slots 2 and 3 before the
            // new element is stored at 1.
            System.arraycopy(this.items, index, items, index + 1, this.size - index);
            this.items = items;
        }
        else {
            System.arraycopy(this.items, index, this.items, index + 1, this.size - index);
        }
        this.items[index] = o;
        ++this.size;
    }

    public void swap(final int index, final int other) {
        final Object o = this.items[index];
        this.items[index] = this.items[other];
        this.items[other] = o;
    }

    // moves the last element into the freed slot; order is not kept
    public void removeFast(final int index) {
        this.items[index] = this.items[this.size - 1];
        this.items[this.size - 1] = null;
        --this.size;
    }

    public void removeAt(final int index) {
        final int next = index + 1;
        // Shifts everything after index down by one, then nulls the freed last slot so it holds no
        // stale reference.
        System.arraycopy(this.items, next, this.items, index, this.size - next);
        this.items[--this.size] = null;
    }

    public void remove(final Object o) {
        int n = -1;
        for (int i = 0; i < this.size; ++i) {
            // equals is called on the stored element, so every element up to size must be
            // non-null.
            if (this.items[i].equals(o)) {
                n = i;
                break;
            }
        }
        if (n != -1) {
            this.removeAt(n);
            return;
        }
        // When the object is not found, only a message is printed and the list is unchanged.
        System.out.println("Wrong in removeElement! do not find the fix Object");
    }

    public int size() {
        return this.size;
    }

    public void clear() {
        // Only the count is reset; old references stay in the array until they are overwritten.
        this.size = 0;
    }

    public int indexOf(final Object o) {
        int n = -1;
        for (int i = 0; i < this.size; ++i) {
            if (this.items[i].equals(o)) {
                n = i;
                break;
            }
        }
        return n;
    }
}
