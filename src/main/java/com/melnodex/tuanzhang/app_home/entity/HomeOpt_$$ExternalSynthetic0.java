/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.melnodex.tuanzhang.app_home.entity;

public class HomeOpt_$$ExternalSynthetic0 {
}
