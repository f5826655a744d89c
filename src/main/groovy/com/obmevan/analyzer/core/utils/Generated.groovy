package com.obmevan.analyzer.core.utils

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

/**
 * Marks code that coverage tools leave out of their reports.
 */
@Retention(RetentionPolicy.CLASS)
@Target([ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR])
@interface Generated {
}
