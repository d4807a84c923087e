package com.ibm.focus.export;

/**
 * An abstract class used for different kinds of export data
 * such as the test plan, etc.
 *
 */
public abstract class ExporterData 
{
}
