/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package cn.zalmebex.nbquerier.core.func;

public class DbFunc {
}
