/*
 * Lets app code refer to the library's SystemBarTintManager by a name in this package.
 */
package com.belvetec.allvpn.util

typealias SystemBarTintManager = com.readystatesoftware.systembartint.SystemBarTintManager
