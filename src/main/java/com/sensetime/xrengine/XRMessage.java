/*
 * Carries one script call: an optional target object, a function name, and a string argument.
 */
package com.sensetime.xrengine;

class XRMessage {
    public String objectName;
    public String functionName;
    public String message;
}
