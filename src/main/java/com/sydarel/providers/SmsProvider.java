/*
 * Declares an empty final provider class with no fields or methods.
 */
package com.sydarel.providers;

public final class SmsProvider {
}
