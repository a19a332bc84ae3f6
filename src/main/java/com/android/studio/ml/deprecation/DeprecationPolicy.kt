/*
 * Declares DeprecationPolicy, a class with no members or state.
 */
package com.android.studio.ml.deprecation

class DeprecationPolicy
