package com.evlazo.android.fokusonlibrary.service;

/**
 * Common base of the library's services.
 */
public abstract class BaseService {
}
