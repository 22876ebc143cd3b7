/*
 * An empty class that declares no fields, methods or supertypes.
 */
package cn.zalmebex.nbquerier.core.components.type;

public class FuncQueryType {

}
