/*
 * Declares an empty final class that holds no fields or methods.
 */
package co.alrorex.jiafen;

public final class ActivityHelper {
}
