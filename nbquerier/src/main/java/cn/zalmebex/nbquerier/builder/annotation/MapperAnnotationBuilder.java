/*
 * Declares a package-private hook that takes one reflected method per call.
 */
package cn.zalmebex.nbquerier.builder.annotation;

import java.lang.reflect.Method;

public class MapperAnnotationBuilder {

  void parseStatement(Method method) {
  }
}
