package de.priritor.reconfigure.api;

/**
 * Information about the system the host application runs on; serialized to JSON as it is.
 */
public interface SystemInformation {
}
