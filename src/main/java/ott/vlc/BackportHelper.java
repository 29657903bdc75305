/*
 * Declares an empty final class with no members.
 */
package ott.vlc;

public final class BackportHelper {}
