package com.obmevan.analyzer.core.utils

/**
 * Names shared by all scanners. FALCON_MODULE_KEY is the shared-data key and script variable of
 * the calling module; FALCON_EYE_MODULE_KEY is the module assumed when none is given.
 */
class Constants {
    static final String FALCON_MODULE_KEY = 'FALCON_MODULE'
    static final String FALCON_EYE_MODULE_KEY = 'FALCON_EYE'
}
