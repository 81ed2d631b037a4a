/*
 * Exception carrying an HTTP status code, such as the 404 thrown by WebBackend's default route
 * methods.
 */
package com.pelvitra.camview.web

class WebError(val code: Int, message: String) : Exception(message)
