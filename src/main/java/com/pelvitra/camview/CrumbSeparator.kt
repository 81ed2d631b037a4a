/*
 * Prefixes a path segment with the › separator, so "a" gives " › a".
 */
package com.pelvitra.camview

private object CrumbSeparator : (String) -> CharSequence { override fun invoke(s: String) = " › $s" }
