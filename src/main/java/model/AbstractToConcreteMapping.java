/*
 * Contract for looking up a concrete value for an attribute's abstract value.
 */
package model;

public interface AbstractToConcreteMapping {

    String getConcreteValue(String attribute, String abstractValue, String concreteValue);

}
