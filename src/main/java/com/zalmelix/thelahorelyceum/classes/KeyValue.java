/*
 * Key and value string pairs read from a flat JSON object, with static helpers to list, sort, look
 * up and filter them. toString returns the value, so widgets that print items show the value. Two
 * orderings exist: compareTo is case-sensitive on the value, and compare ignores case.
 */
package com.zalmelix.thelahorelyceum.classes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements Comparator<KeyValue>, Comparable<KeyValue>, java.io.Serializable
{
    public String sKey, sValue;

    public KeyValue(String sKey, String sValue)
    {
        this.sKey = sKey;
        this.sValue = sValue;
    }

    public String getKey()
    {
        return sKey;
    }

    public String getValue()
    {
        return sValue;
    }

    @Override
    public String toString()
    {
        return this.sValue;
    }

    /**
     * This is a case-sensitive ordering by value: "Zebra" sorts before "apple" because uppercase
     * letters have lower code points.
     */
    public int compareTo(KeyValue objKeyValue)
    {
        return this.sValue.compareTo(objKeyValue.getValue());
    }

    /**
     * The values are compared ignoring case; when an instance is used as a Comparator, its own key
     * and value play no part.
     */
    @Override
    public int compare(KeyValue objKeyValue1, KeyValue objKeyValue2)
    {
        return objKeyValue1.getValue().compareToIgnoreCase(objKeyValue2.getValue());
    }

    /**
     * Each JSON key becomes one pair, sorted by the case-sensitive compareTo. A parse error stops
     * reading and returns whatever was collected, possibly an empty list.
     */
    public static List<KeyValue> sort(String sValues)
    {
        List<KeyValue> aKeyValues = new ArrayList<>();

        try
        {
            JSONObject jo = new JSONObject(sValues);
            Iterator<String> keys = jo.keys();

            while( keys.hasNext() )
            {
                String sKey = keys.next();
                String sValue = jo.getString(sKey);
                aKeyValues.add(new KeyValue(sKey, sValue));
            }
        }
        catch (JSONException ex) {}

        Collections.sort(aKeyValues);
        return aKeyValues;
    }

    /**
     * Works like sort but keeps the order that JSONObject.keys() yields instead of sorting.
     */
    public static List<KeyValue> list(String sValues)
    {
        List<KeyValue> aKeyValues = new ArrayList<>();

        try
        {
            JSONObject jo = new JSONObject(sValues);
            Iterator<String> keys = jo.keys();

            while( keys.hasNext() )
            {
                String sKey = keys.next();
                String sValue = jo.getString(sKey);
                aKeyValues.add(new KeyValue(sKey, sValue));
            }
        }
        catch (JSONException ex) {}

        return aKeyValues;
    }

    /**
     * Finds the first pair whose key matches ignoring case, or returns null if none matches. An
     * exception, such as one from a null list, is swallowed and also gives null.
     */
    public static KeyValue findByKey(String sKey, ArrayList<KeyValue> arrKeyValues)
    {
        try
        {
            for(int iIndex = 0; iIndex < arrKeyValues.size(); iIndex++)
            {
                if( arrKeyValues.get(iIndex).getKey().equalsIgnoreCase(sKey) )
                    return arrKeyValues.get(iIndex);
            }
        }
        catch(Exception ex){}

        return null;
    }

    // Keeps only the entries whose key appears in the comma-separated list
    public static List<KeyValue> filter(List<KeyValue> arrKeyValues, String sOptionKeys)
    {
        // The split removes spaces around commas, so "A, B ,C" becomes [A, B, C]. Matching is
        // case-sensitive, unlike findByKey, and the input order is kept.
        List<String> lOptionKeys        = Arrays.asList(sOptionKeys.split("\\s*,\\s*"));
        List<KeyValue> lKeyValues       = new ArrayList<>();

        for(int iKeyValue = 0; iKeyValue < arrKeyValues.size(); iKeyValue++)
        {
            if( lOptionKeys.contains(arrKeyValues.get(iKeyValue).getKey()) )
                lKeyValues.add(arrKeyValues.get(iKeyValue));
        }

        return lKeyValues;
    }
}
