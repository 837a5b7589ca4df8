/*
 * readStatus returns UNKNOWN when nothing is stored; the other values mark loading, expanding or
 * saving and how each one ended.
 */
package com.elratec.laguthomasaryaoffline;

/**
 * The state of the playlist manager's work, stored by name in its preferences.
 */
public enum LoadStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
