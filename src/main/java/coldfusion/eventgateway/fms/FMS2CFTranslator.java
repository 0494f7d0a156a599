/*
 * Copies a value recursively. An Object[] is wrapped as a List, each List is copied into a new
 * ArrayList and each Map into a new HashMap, and every element or value is translated the same
 * way; anything else is returned as the same object. For example, a map holding key a with
 * Object[] {1, 2} becomes a HashMap whose a is an ArrayList [1, 2].
 */
package coldfusion.eventgateway.fms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts shared object values into CFML values: arrays become lists, objects become maps, nested
 * values too; scalars pass through.
 */
public class FMS2CFTranslator
{
    public static Object translate(Object fmsObject)
    {
        // Arrays.asList only wraps the array; translate(List) makes the actual copy.
        if (fmsObject instanceof Object[])
            return translate(Arrays.asList((Object[]) fmsObject));
        else if (fmsObject instanceof List)
            return translate((List) fmsObject);
        else if (fmsObject instanceof Map)
            return translate((Map) fmsObject);
        else
            return fmsObject;
    }

    private static List translate(List list)
    {
        ArrayList newList = new ArrayList();
        Iterator itr = list.iterator();
        while (itr.hasNext())
            newList.add(translate(itr.next()));
        return newList;
    }

    private static Map translate(Map map)
    {
        HashMap newMap = new HashMap();
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext())
        {
            Object key = itr.next();
            // Keys are kept as they are; only the values are translated.
            newMap.put(key, translate(map.get(key)));
        }
        return newMap;
    }
}
