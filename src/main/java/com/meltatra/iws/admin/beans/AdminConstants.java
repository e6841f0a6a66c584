package com.meltatra.iws.admin.beans;

/**
 * Marker type of the admin command classes. No constant is read from it yet.
 */
public interface AdminConstants {
}
