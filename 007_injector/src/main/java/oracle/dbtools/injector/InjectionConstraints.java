/*
 * Creates constraint builders and turns annotations into injection constraints.
 */
package oracle.dbtools.injector;

import java.lang.annotation.Annotation;

public interface InjectionConstraints {
    InjectionConstraint.Builder builder();
    InjectionConstraint constraint(Annotation... anns);
}
