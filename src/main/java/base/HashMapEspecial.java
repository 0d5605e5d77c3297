/*
 * HashMap whose get casts each stored value to Integer.
 */
package base;

import java.util.HashMap;

public class HashMapEspecial extends HashMap<Object,Object> {
    @Override
    public Integer get(Object key) {
        return (Integer) super.get(key);
    }
}
