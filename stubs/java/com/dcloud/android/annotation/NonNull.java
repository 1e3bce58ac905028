package com.dcloud.android.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host app runtime's NonNull annotation (not served, not rebuilt).
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
