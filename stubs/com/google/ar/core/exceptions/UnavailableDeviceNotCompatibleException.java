package com.google.ar.core.exceptions;

/** Stand-in for ARCore's exception of this name, which no registry serves. */
public class UnavailableDeviceNotCompatibleException extends Exception {
}
