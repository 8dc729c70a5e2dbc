package com.obravia.android.services;

/**
 * Common type of everything the ServiceProvider hands out.
 */
public interface IService {
}
