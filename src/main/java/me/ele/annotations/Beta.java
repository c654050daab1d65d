package me.ele.annotations;

/**
 * Marks an API that may still change.
 */
public @interface Beta {
}
