/*
 * Declares a public class with no members, so it offers only what Object provides.
 */
package com.qq.sms;

public class QQSMS {
}
