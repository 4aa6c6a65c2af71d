package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A row of a simple list: a number and a name (and, for a count of devices, their type).
 */
public class SimpleProperty {
    public int count;
    public int devType;
    public String name;
}
