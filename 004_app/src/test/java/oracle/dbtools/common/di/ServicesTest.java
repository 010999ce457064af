/*
 * Tests a service container assembled from a provider list and from instance bindings. The tests
 * cover look-ups by qualifier and by priority, and constructor injection of named, optional,
 * iterable, primitive and configured values. They also cover sharing of application-scoped
 * instances with a request scope, cycles broken or rejected, and the text of the
 * missing-dependency error. The loader helper makes the container discover only the providers
 * named in one resource beside this class, so each test chooses its own set. Tests that build a
 * working container close it at the end.
 */
package oracle.dbtools.common.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.junit.Test;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.impl.CyclicDependencyException;
import oracle.dbtools.injector.impl.MissingDependencyException;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

public class ServicesTest {

	@Test
	public void acquiresThroughLoadedProviders() throws IOException {
		StringBuilder out = new StringBuilder();
		// Two Appendable instances are bound that differ only by their @Named qualifier, so an
		// injection site must carry the name to get the right one.
		Services.Builder builder = Services.builder().load(loader("services.list"))
			.add(Appendable.class, out, named("stdout"))
			.add(Appendable.class, new StringBuilder(), named("stderr"))
			// a primitive binding made with set
			.set(boolean.class, Boolean.TRUE, named("primitive"));
		// The map configures t.flag as "true", which overrides the "false" default declared in
		// Settings, while t.timeout is left unconfigured and keeps its "15m" default.
		builder = new ConfigurationSettings(FallbackLog.log(),
			new ConfigurationMap(Collections.singletonMap("t.flag", "true"))).injectConfigurationSettingValues(builder);
		Services services = builder.build("Application Scope");

		// unqualified look-ups skip the @Named provider; ANY finds both, higher @Priority first
		assertTrue(services.acquire(Greeter.class) instanceof English);
		assertTrue(services.acquire(Greeter.class, named("fr")) instanceof French);
		List<Greeter> all = list(services.acquireAll(Greeter.class, DependencyConstraints.ANY_CONSTRAINTS));
		assertEquals(2, all.size());
		assertTrue(all.get(0) instanceof English);
		assertTrue(all.get(1) instanceof French);

		Consumer consumer = services.acquire(Consumer.class);
		assertTrue(consumer.fr instanceof French);
		// The Iterable<Greeter> parameter has no qualifier, so it receives only English, one
		// element, unlike the ANY look-up above that returns two.
		assertEquals(1, list(consumer.all).size());
		assertSame(out, consumer.out);
		// Missing has no provider; @Optional makes the injector pass null where NeedsMissing
		// below, lacking it, fails.
		assertNull(consumer.missing);
		assertTrue(consumer.primitive);
		assertEquals(Boolean.TRUE, services.acquire(boolean.class, named("primitive")));
		// configured value over the default, default where none is configured
		assertTrue(consumer.flag);
		assertEquals("15m", consumer.timeout);
		// PLAIN is a public constant without @Named, and it must not become a String binding the
		// way the named ConfigurationSetting fields do.
		assertFalse(list(services.acquireAll(String.class, DependencyConstraints.ANY_CONSTRAINTS)).contains(Settings.PLAIN));

		// one @ApplicationScoped instance, also for a request scope
		assertSame(consumer.counter, services.acquire(Counter.class));
		Services request = services.extend().build("Request Scope");
		// extend() builds a child scope whose look-up of an application-scoped type returns the
		// instance already held by the parent rather than a new one.
		assertSame(consumer.counter, request.acquire(Counter.class));
		request.close();

		// a Provider breaks a cycle
		LazyB b = services.acquire(LazyB.class);
		// LazyB needs LazyA, and LazyA needs LazyB only through Provider, so construction succeeds
		// and the cycle is entered only when get() is called afterwards.
		assertTrue(b.a.b.get() instanceof LazyB);

		try {
			services.acquire(NeedsMissing.class);
			fail();
		} catch (MissingDependencyException e) {
			// The exact text is pinned, including the two spaces after the colon.
			assertEquals("No provider found for:  requires " + Missing.class.getName()
				+ " when injecting dependencies for: " + NeedsMissing.class.getName(), e.getMessage());
		}
		services.close();
	}

	@Test
	public void reportsCycleAwayFromRoots() {
		try {
			Services.builder().load(loader("cycle.list")).build("Application Scope");
			fail();
		} catch (CyclicDependencyException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cyclic dependency found: "));
			// The error must name CycleA even though neither class of the cycle is requested here;
			// building the scope alone must detect it.
			assertTrue(e.getMessage(), e.getMessage().contains(CycleA.class.getName()));
		}
	}

	@Test
	public void concurrentCallersGetTheOneSingleton() throws Exception {
		final Services services = Services.builder().load(loader("services.list")).build("Application Scope");
		// both callers create an instance (see Racer) before either caches it
		FutureTask<Racer> other = new FutureTask<Racer>(() -> services.acquire(Racer.class));
		new Thread(other).start();
		// If the other thread's acquire fails, get() rethrows that failure wrapped in an
		// ExecutionException, which fails the test.
		assertSame(services.acquire(Racer.class), other.get());
		services.close();
	}

	@Test
	public void constraintsCompareByQualifiers() {
		assertEquals(named("a"), named("a"));
		assertEquals(named("a").hashCode(), named("a").hashCode());
		assertFalse(named("a").equals(named("b")));
		// no qualifier gives the NO_CONSTRAINTS object itself, so that equal means equal hash
		assertSame(DependencyConstraints.NO_CONSTRAINTS, DependencyConstraints.constraints(Test.class.getAnnotations()));
		assertSame(DependencyConstraints.NO_CONSTRAINTS, DependencyConstraints.builder().build());
	}

	private static DependencyConstraints named(String name) {
		return DependencyConstraints.builder().named(name).build();
	}

	/**
	 * Copies an Iterable into a list so its size and positions can be asserted.
	 */
	private static <T> List<T> list(Iterable<T> items) {
		List<T> list = new ArrayList<T>();
		for (T item : items) {
			list.add(item);
		}
		return list;
	}

	/**
	 * A class loader whose only provides list is the given resource beside this class.
	 */
	private static ClassLoader loader(final String list) {
		// The parent is this test's loader, so classes and every other resource resolve as usual
		// and only the look-up of PROVIDES_LIST is answered with the one given resource.
		return new ClassLoader(ServicesTest.class.getClassLoader()) {
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				if (Services.PROVIDES_LIST.equals(name)) {
					return Collections.enumeration(Collections.singletonList(ServicesTest.class.getResource(list)));
				}
				return super.getResources(name);
			}
		};
	}

	public interface Greeter {
	}

	public interface Missing {
	}

	@Provides
	@Priority(5)
	public static class English implements Greeter {
	}

	/**
	 * The qualifier keeps French out of unqualified look-ups; it is reached only by asking for
	 * "fr" or for ANY.
	 */
	@Provides
	@Named("fr")
	public static class French implements Greeter {
	}

	@Provides
	@ApplicationScoped
	public static class Counter {
	}

	@Provides
	@ApplicationScoped
	public static class Racer {
		/**
		 * The barrier is static and needs two parties, so the first Racer constructor blocks until
		 * a second thread is also constructing one, and each waits at most 10 seconds before
		 * throwing.
		 */
		private static final CyclicBarrier BOTH = new CyclicBarrier(2);

		public Racer() throws Exception {
			BOTH.await(10, TimeUnit.SECONDS);
		}
	}

	@Provides
	public static class Consumer {
		/**
		 * Each parameter exercises a different kind of injection site: qualified, iterable,
		 * scoped, bound instance, optional, primitive and configuration setting.
		 */
		@Inject
		Consumer(@Named("fr") Greeter fr, Iterable<Greeter> all, Counter counter, @Named("stdout") Appendable out,
			@Optional Missing missing, @Named("primitive") boolean primitive, @Named("t.flag") boolean flag,
			@Named("t.timeout") String timeout) {
			this.fr = fr;
			this.all = all;
			this.counter = counter;
			this.out = out;
			this.missing = missing;
			this.primitive = primitive;
			this.flag = flag;
			this.timeout = timeout;
		}

		final Iterable<Greeter> all;
		final Counter counter;
		final boolean flag;
		final Greeter fr;
		final Missing missing;
		final Appendable out;
		final boolean primitive;
		final String timeout;
	}

	@Provides
	public static class NeedsMissing {
		@Inject
		NeedsMissing(Missing missing) {
		}
	}

	@Provides
	public static class LazyA {
		@Inject
		LazyA(Provider<LazyB> b) {
			this.b = b;
		}

		final Provider<LazyB> b;
	}

	@Provides
	public static class LazyB {
		@Inject
		LazyB(LazyA a) {
			this.a = a;
		}

		final LazyA a;
	}

	@Provides
	public abstract static class Settings {
		public static final String PLAIN = "plain constant";

		@Named("t.flag")
		static final ConfigurationSetting FLAG = ConfigurationSetting.setting("false");

		@Named("t.timeout")
		private static final ConfigurationSetting TIMEOUT = ConfigurationSetting.setting("15m").modify().global(true).build();
	}

	/**
	 * CycleA and CycleB need each other directly, with no Provider between them, so building a
	 * scope that lists them throws CyclicDependencyException.
	 */
	@Provides
	public static class CycleA {
		@Inject
		CycleA(CycleB b) {
		}
	}

	@Provides
	public static class CycleB {
		@Inject
		CycleB(CycleA a) {
		}
	}
}
