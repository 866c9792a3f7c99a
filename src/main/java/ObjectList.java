/**
 * A growable list of objects, which CLDC does not offer beyond Vector. Script lines, script
 * variables and wrapped text lines are kept in it.
 */
public final class ObjectList
{
    public int size;
    private Object[] items;

    public ObjectList(int capacity) {
        items = new Object[capacity];
    }

    public void add(Object item) {
        // A full list doubles its room.
        if (size == items.length) {
            Object[] grown = new Object[size * 2 + 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size] = item;
        size++;
    }

    public Object get(int index) {
        return items[index];
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
