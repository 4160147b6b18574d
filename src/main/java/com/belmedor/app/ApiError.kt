/*
 * Exception subclass that carries only a message string and no cause.
 */
package com.belmedor.app

class ApiError(message: String) : Exception(message)
