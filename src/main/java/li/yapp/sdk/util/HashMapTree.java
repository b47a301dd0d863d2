package li.yapp.sdk.util;

import java.util.HashMap;

/**
 * A tree of HashMaps: each node holds child nodes by key, and a node that was given a value is a
 * leaf holding it.
 */
public class HashMapTree<K, V> {
    private final HashMap<K, HashMapTree<K, V>> children = new HashMap<>();
    private V leaf;
    private boolean isLeaf = false;

    /**
     * The child under key, created empty when there is none yet.
     */
    public HashMapTree<K, V> getNode(K key) {
        HashMapTree<K, V> node = children.get(key);
        if (node == null) {
            node = new HashMapTree<>();
            children.put(key, node);
        }
        return node;
    }

    /**
     * Makes the child under key a leaf holding value.
     */
    public void set(K key, V value) {
        HashMapTree<K, V> node = getNode(key);
        node.leaf = value;
        node.isLeaf = true;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public V getLeaf() {
        return leaf;
    }
}
