/*
 * Checks that a value registered under Integer with no constraint is found once, unchanged, when
 * providers are looked up by the primitive int type.
 */
package oracle.dbtools.injector.impl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import oracle.dbtools.injector.InjectionConstraint;

public class ExternalProvidersTest {

	@Test
	public void primitiveTypeGivesItsBoxedValue() {
		// a boxed value is also registered under its primitive type
		ExternalProviders providers = ExternalProviders.builder().add(Integer.class, 5, InjectionConstraint.NO_CONSTRAINTS).build();
		int found = 0;
		for (Map.Entry<InjectionConstraint, Integer> entry : providers.providersByConstraint(int.class)) {
			assertEquals(Integer.valueOf(5), entry.getValue());
			++found;
		}
		// Exactly one entry, so the value is not listed twice.
		assertEquals(1, found);
	}
}
