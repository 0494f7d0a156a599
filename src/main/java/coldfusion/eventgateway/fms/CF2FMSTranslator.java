/*
 * Converts ColdFusion values into plain maps, arrays and scalars. The public translate picks a
 * branch by runtime type, and the private overloads call it again on every nested value, so
 * queries, lists, maps and component instances are rebuilt with translated contents. Null,
 * numbers, strings, booleans, dates and Object arrays come back unchanged. COM, CORBA and
 * web-service proxies, like any other unmatched type, raise DataTypeUnsupportedException with the
 * class name.
 */
package coldfusion.eventgateway.fms;

import coldfusion.cfc.CFCProxy;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.COMService;
import coldfusion.server.CorbaService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.xml.rpc.ServiceProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;

public class CF2FMSTranslator
{
    public static Object translate(Object cfmObject)
    {
        // Both services are fetched on every call, and either may be null, in which case its proxy
        // check is skipped.
        CorbaService corbaService = ServiceFactory.getCorbaService();
        COMService comService = ServiceFactory.getComService();
        // Branches are tried in order and the first match wins, so a value that is both a List and
        // a Map is handled as a List. A CFCProxy is replaced by its this scope, which is then
        // translated by its own type. Object arrays are returned as is, and their elements are not
        // translated.
        if (cfmObject instanceof QueryTable)
            return translate((QueryTable) cfmObject);
        else if (cfmObject instanceof List)
            return translate((List) cfmObject);
        else if (cfmObject instanceof TemplateProxy)
            return translate((TemplateProxy) cfmObject);
        else if (cfmObject instanceof CFCProxy)
            return translate(((CFCProxy)cfmObject).getThisScope());
        else if (comService != null && comService.isInstanceOfCOMProxy(cfmObject))
            throw new DataTypeUnsupportedException(cfmObject.getClass().getName());        
        else if (corbaService != null && corbaService.isInstanceOfCorbaProxy(cfmObject))
            throw new DataTypeUnsupportedException(cfmObject.getClass().getName());        
        else if (cfmObject instanceof Map)
            return translate((Map) cfmObject);
        else if (cfmObject instanceof NodeList)
            return translate((NodeList) cfmObject);
		else if(cfmObject instanceof ServiceProxy)
						throw new DataTypeUnsupportedException(cfmObject.getClass().getName());
        else if (cfmObject == null || cfmObject instanceof Number || cfmObject instanceof String ||
        		cfmObject instanceof Boolean || cfmObject instanceof Date)
            return cfmObject;
        else if (cfmObject instanceof Object[])
            return cfmObject;
        else
            throw new DataTypeUnsupportedException(cfmObject.getClass().getName());
    }

    private static Object[] translate(QueryTable query)
    {
        // A null or empty query yields an empty array before the column names are read.
        int count = (query == null) ? 0 : query.getRowCount();
        if (count == 0)
            return new Object[0];

        String[] cols = query.getColumnNames();
        ArrayList result = new ArrayList();
        // Each row becomes a HashMap from column name to translated cell, and getObject takes
        // 1-based indexes, hence i+1. Example: columns NAME and AGE with two rows give an Object[]
        // of two maps, each with the keys NAME and AGE.
        while (query.next())
        {
            HashMap map = new HashMap();

            for (int i = 0; i < cols.length; i++)
                map.put(cols[i], translate(query.getObject(i+1)));
            result.add(map);
        }
        return result.toArray();
    }
    private static Object[] translate(List list)
    {
        if (list == null || list.size() == 0)
            return new Object[0];

        Object[] newArray = new Object[list.size()];
		// Starts at -1 because it is incremented before use, which puts the first element at index
		// 0.
		int i=-1;
        Iterator itr = list.iterator();
        while (itr.hasNext())
        {
			i++;
            Object obj = itr.next();
            newArray[i] = translate(obj);
        }

        return newArray;
    }
    private static Map translate(Map map)
    {
        // Keys are copied as they are and only values are translated; a null or empty map yields a
        // new empty HashMap rather than null.
        HashMap newMap = new HashMap();
        if (map == null || map.size() == 0)
            return newMap;
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext())
        {
            Object key = itr.next();
            Object val = map.get(key);
            newMap.put(key, translate(val));
        }

        return newMap;
    }
    private static Map translate(TemplateProxy cfc)
    {
        HashMap cfcInstanceMembers = new HashMap();
                
        Iterator itr = cfc.keySet().iterator();
        while (itr.hasNext())
        {
            Object key = itr.next();
            Object val = cfc.get(key);
            // Methods and null members are dropped, so only the instance's data members remain.
            if (!(val instanceof UDFMethod) && val != null)
                cfcInstanceMembers.put(key, translate(val));
        }
        return cfcInstanceMembers;
    }
    private static Object translate(NodeList suppliedObject)
    {
        // An XML node list is reduced to its string form rather than walked.
        return suppliedObject.toString();
    }

    /**
     * Carries the unsupported class name in the public datatype field.
     */
    public static class DataTypeUnsupportedException extends ApplicationException
    {
		public String datatype;

		public DataTypeUnsupportedException(String datatype)
		{
			this.datatype = datatype;
		}
   }
}
