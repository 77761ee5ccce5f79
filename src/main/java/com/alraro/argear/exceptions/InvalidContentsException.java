/*
 * A checked exception with no message or data beyond its type.
 */
package com.alraro.argear.exceptions;

public class InvalidContentsException extends Exception {
}
