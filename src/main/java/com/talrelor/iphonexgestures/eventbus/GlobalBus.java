/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.talrelor.iphonexgestures.eventbus;

public class GlobalBus {
}
