/*
 * Declares an empty class with no members.
 */
package pl.solrora.ysh2;

public class DataBindingTriggerClass {
}
