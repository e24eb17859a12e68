/*
 * Checked exception that carries no message or state of its own.
 */
package com.daltanor.sdk;

public class TokenExpiredException extends Exception {
}
