/*
 * Single shared InjectionConstraints implementation that hands both constraint creation from
 * annotations and builder creation to InjectionConstraintImpl; the private constructor leaves
 * getInstance() as the only way to reach it.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;

import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.InjectionConstraints;

public class InjectionConstraintsProvider implements InjectionConstraints {
	private InjectionConstraintsProvider() {
		
	}
	
	@Override
	public InjectionConstraint constraint(Annotation... annotations) {
		return InjectionConstraintImpl.constraint(annotations);
	}

	@Override
	public InjectionConstraint.Builder builder() {
		return InjectionConstraintImpl.builder();
	}
	
	public static InjectionConstraints getInstance() {
		return INSTANCE;
	}
	
	private static final InjectionConstraints INSTANCE = new InjectionConstraintsProvider();
}
