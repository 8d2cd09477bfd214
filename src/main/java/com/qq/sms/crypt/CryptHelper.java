/*
 * Declares a final class with no members, so no class can extend it.
 */
package com.qq.sms.crypt;

public final class CryptHelper {
}
