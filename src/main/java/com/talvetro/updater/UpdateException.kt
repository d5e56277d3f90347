/*
 * Exception that carries only a message, passed unchanged to Exception.
 */
package com.talvetro.updater

class UpdateException(message: String) : Exception(message)
