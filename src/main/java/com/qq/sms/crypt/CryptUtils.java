/*
 * Declares a final class with no members; the compiler supplies its public no-argument
 * constructor.
 */
package com.qq.sms.crypt;

public final class CryptUtils {
}
