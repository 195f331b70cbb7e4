/*
 * Callback interface: prepare receives a String and dateNum receives an int.
 */
package com.norvitia.traffic.widget.wheelview;

public interface Callable {
    public void prepare(String date);

    public void dateNum(int d);
}
