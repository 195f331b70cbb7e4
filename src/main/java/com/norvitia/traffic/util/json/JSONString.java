package com.norvitia.traffic.util.json;

/**
 * The JSONString interface allows a toJSONString() method so that a class can
 * change behavior when creating JSON text.
 */
public interface JSONString {

    /**
     * The toJSONString method allows a class to produce its own JSON
     * serialization.
     *
     * @return A strictly syntactically correct JSON text.
     */
    public String toJSONString();

}
