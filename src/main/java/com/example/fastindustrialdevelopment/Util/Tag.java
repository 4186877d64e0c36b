package com.example.fastindustrialdevelopment.Util;

/**
 * Marker interface.
 */
public interface Tag {
}
